/*
 * Wraps one native ad for a single placement, forwards its listener callbacks to the event
 * notifier and reloads it through the retry scheduler. load registers the wrapper as listener and
 * starts loading. show stores the container and render request, so that if the ad is not ready
 * yet, a later onLoaded can replay the request through showInternal. Retryable load and show
 * failures mark a show as pending and schedule a retry, which destroys the ad, creates a new one
 * and loads again. AppDisabled and PlacementDisabled errors are kept in lastLoadError instead, and
 * while one is kept, show calls report NotRequested at once.
 */
package com.weldedor.android.xmediator.core.nativeads

import android.view.ViewGroup
import com.drabenex.xmediator.core.api.Native
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.core.RetryScheduler
import com.drabenex.xmediator.core.domain.native_.NativeAutorefreshState
import com.drabenex.xmediator.core.domain.native_.NativeRenderConfiguration
import com.drabenex.xmediator.core.utils.XMediatorToggles

class NativeWrapper(
    private val eventNotifier: NativeEventNotifier,
    private val placementId: String,
    private val retryLoad: RetryScheduler
) : Native.Listener {

    /**
     * Replaced by reloadAndLoad on every retry, so code must not keep a reference to it, and the
     * listener has to be set again on each new instance.
     */
    private var nativeAd = Native.create(placementId, true)

    var loadResult: LoadResult? = null
        private set

    /**
     * Set only by the disabled app or placement branch and cleared by any successful load; while
     * non-null, show and showInternal fail fast instead of waiting.
     */
    private var lastLoadError: LoadError? = null

    /**
     * Cleared only when a show is actually handed to a ready ad, so it stays true across retries
     * until one succeeds.
     */
    private var pendingShow = false

    private var pendingShowRequest: NativeAutorefreshState? = null
    private var showContainer: ViewGroup? = null

    /**
     * A successful show resets the backoff: the pending timer is cancelled and the count returns
     * to zero, so the next failure starts again from the first delay.
     */
    override fun onShowed() {
        retryLoad.retryTimer.cancel()
        retryLoad.retryCount = 0L
        eventNotifier.onShowed(placementId)
    }

    override fun onLoaded(loadResult: LoadResult) {
        this.loadResult = loadResult
        lastLoadError = null
        eventNotifier.onLoaded(placementId, loadResult)

        // Replays a request only if show was called at least once; a pendingShow set by a failure
        // alone, with no stored container, shows nothing here.
        if (pendingShow && pendingShowRequest != null && showContainer != null) {
            showInternal(
                container = showContainer!!,
                configuration = pendingShowRequest!!.configuration,
                adSpace = pendingShowRequest!!.adSpace
            )
        }
    }

    override fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?) {
        when (loadError) {
            // These errors leave the earlier loadResult in place and ignore the one passed in; the
            // reload runs later through the scheduler.
            LoadError.AlreadyUsed,
            LoadError.NoFill,
            is LoadError.RequestFailed -> {
                pendingShow = true
                scheduleRetry()
            }

            // Not retried: clearing loadResult and keeping the error makes later show calls report
            // NotRequested.
            LoadError.AppDisabled,
            LoadError.PlacementDisabled -> {
                this.loadResult = null
                lastLoadError = loadError
            }
        }
    }

    override fun onClicked() {
        eventNotifier.onClicked(placementId)
    }

    override fun onImpression(impressionData: ImpressionData) {
        eventNotifier.onImpression(placementId, impressionData)
    }

    override fun onFailedToShow(showError: ShowError) {
        when (showError) {
            is ShowError.Capped,
            ShowError.AlreadyUsed,
            ShowError.Loading,
            ShowError.NoLongerAvailable,
            ShowError.NotRequested -> {
                pendingShow = true
                scheduleRetry()
            }

            is ShowError.ShowFailed -> {
                // Only this adapter code reaches the notifier as a show failure; ShowFailed with
                // any other code, like every other show error, leads to a retry.
                if (showError.adapterCode == 100600) {
                    eventNotifier.onFailedToShow(placementId, showError)
                } else {
                    pendingShow = true
                    scheduleRetry()
                }
            }
        }
    }

    override fun onDismissed() {
    }

    fun show(
        container: ViewGroup,
        configuration: NativeRenderConfiguration,
        adSpace: String? = null
    ) {
        pendingShow = true
        pendingShowRequest = NativeAutorefreshState(
            configuration = configuration,
            adSpace = adSpace
        )

        showContainer = container

        // Read on each call, so a toggle change applies to the next show; replays from
        // showInternal always pass false.
        val forceRefresh = XMediatorToggles.isNativeAdsForceRefreshOnPresentEnabled()

        // If the ad is not ready and no disabled error is kept, the request just stays stored
        // until onLoaded.
        if (nativeAd.isReady()) {
            pendingShow = false
            nativeAd.show(container, configuration, adSpace, forceRefresh)
        } else if (lastLoadError != null) {
            eventNotifier.onFailedToShow(placementId, ShowError.NotRequested)
        }
    }

    private fun showInternal(
        container: ViewGroup,
        configuration: NativeRenderConfiguration,
        adSpace: String? = null,
    ) {
        if (nativeAd.isReady()) {
            pendingShow = false

            nativeAd.show(
                container = container,
                configuration = configuration,
                adSpace = adSpace,
                forceRefresh = false,
            )
        } else if (lastLoadError != null) {
            eventNotifier.onFailedToShow(placementId, ShowError.NotRequested)
        }
    }

    fun load() {
        // Set before every load because reloadAndLoad swaps in a new Native instance that has no
        // listener.
        nativeAd.listener = this
        nativeAd.load()
    }

    private fun scheduleRetry() {
        retryLoad.schedule {
            reloadAndLoad()
        }
    }

    private fun reloadAndLoad() {
        // The old instance is destroyed before a replacement is created for the same placement id
        // with the same flag.
        nativeAd.destroy()
        nativeAd = Native.create(placementId, true)
        load()
    }

    /**
     * Reads whichever Native instance is current, which changes after each retry.
     */
    val isReady get() = nativeAd.isReady()
}
