/*
 * Builds a banner placement on top of the waterfall loader. load cancels any running load, starts
 * a new one on ServiceLocator's scope, and on success destroys the previous adapter and puts the
 * new adapter's view inside the banner's FrameLayout. Impressions go through countImpression,
 * which is reached from three places: the adapter's impression callback, the view becoming
 * visible, and the end of a successful load. The flags networkImpression and impressionCounted are
 * shared by these paths and reset by load, so each load starts a fresh impression cycle. Each step
 * is also recorded as an Event Viewer event.
 */
package com.drabenex.xmediator.core.api

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.di.ServiceLocator
import com.drabenex.xmediator.core.domain.adprovider.adrepository.entities.AdProvider
import com.drabenex.xmediator.core.domain.adprovider.adrepository.entities.AdProviderCatalog
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.adapters.AdapterListener
import com.drabenex.xmediator.core.domain.waterfall.LoadedAd
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.banner.ViewabilityConfiguration
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoadResult
import com.drabenex.xmediator.core.infrastructure.repositories.ViewabilityConfigurationService
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.adNetwork
import com.drabenex.xmediator.core.utils.mediationKey
import com.drabenex.xmediator.core.utils.networkName
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.ViewerEvent
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.ViewerEvent.Type
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun viewabilityConfigurationMessage(configuration: ViewabilityConfiguration) =
    "ViewabilityConfiguration from service $configuration"

private fun loadResultViewabilityMessage(loadResult: WaterfallLoadResult) =
    "ViewabilityConfiguration from LoadResult ${loadResult.viewabilityConfiguration}"

// Decides whether the banner impression is taken from the network SDK callback.
internal fun WaterfallLoadResult.useNetworkCallback(
    viewabilityConfigurationService: ViewabilityConfigurationService
) =
    XMediatorToggles.isBannerViewabilityConfigurationEnabled()
        .let { configurationEnabled ->
            if (configurationEnabled) {
                // With the toggle on, the service's configuration for this ad unit, mediation key
                // and network decides; with it off, the configuration carried by the load result
                // is used.
                val viewabilityConfiguration = viewabilityConfigurationService.getConfiguration(
                    adUnitId = adUnitId,
                    mediationKey = mediationKey,
                    adNetwork = adNetwork,
                )
                XMediatorLogger.debug(Category.banner) {
                    viewabilityConfigurationMessage(viewabilityConfiguration)
                }
                // The per-network toggle overrides either source: when it is on, the network
                // callback is used even if trackImpressions is false.
                viewabilityConfiguration.trackImpressions ||
                        XMediatorToggles.trackNetworkSdkBannerImpressionEnabled(networkName)
            } else {
                XMediatorLogger.debug(Category.banner) { loadResultViewabilityMessage(this) }
                // Comparing with true turns a missing configuration into false rather than null.
                viewabilityConfiguration?.trackImpressions == true ||
                        XMediatorToggles.trackNetworkSdkBannerImpressionEnabled(networkName)
            }
        }

/**
 * One placement's banner: its view is there from creation and holds the loaded ad; the ad loads
 * through the placement's waterfall, and each loaded ad's impression is counted once, from the
 * network SDK's callback or when the view is shown, as useNetworkCallback decides.
 */
class Banner private constructor(private val placementId: String, private val size: Size) {

    companion object {
        @JvmStatic
        fun create(placementId: String, size: Size): Banner {
            if (!ServiceLocator.isInitialized()) {
                throw IllegalStateException("XMediator has not been initialized yet. Make sure to call XMediator.initialize()")
            }
            return Banner(placementId, size)
        }
    }

    /** A banner's size in dp. */
    sealed class Size(val width: Int, val height: Int) {
        /**
         * Fixed sizes in dp; load passes the width and height to BannerSize as they are.
         */
        object Phone : Size(320, 50)
        object Tablet : Size(728, 90)
        object Mrec : Size(300, 250)

        /** The screen's width, or maxWidth where that is narrower (null: no limit). */
        class Adaptive private constructor(width: Int) : Size(width, if (width >= Tablet.width) Tablet.height else Phone.height) {
            companion object {
                @JvmStatic
                fun create(activity: Activity, maxWidth: Int?): Adaptive {
                    val metrics = activity.resources.displayMetrics
                    // Pixels are converted to dp and truncated: for example, 1080 px at density
                    // 2.75 gives 392 dp.
                    val screenWidth = (metrics.widthPixels / metrics.density).toInt()
                    // With that screen, maxWidth 320 gives 320 and maxWidth 500 gives 392; a width
                    // under 728 gets the phone height 50, and 728 or more gets the tablet height
                    // 90.
                    return Adaptive(maxWidth?.coerceAtMost(screenWidth) ?: screenWidth)
                }
            }
        }
    }

    interface Listener {
        fun onLoaded(placementId: String, loadResult: LoadResult)
        fun onImpression(placementId: String, impressionData: ImpressionData)
        fun onClicked(placementId: String)
    }

    /**
     * When it is null, load, impression and click callbacks are skipped, but the events are still
     * tracked.
     */
    var listener: Listener? = null

    /** The ad space that the impressions name. */
    var adSpace: String? = null

    /** Holds the loaded ad's view; shown (attached, itself and its parents visible), it counts the SDK's own impression. */
    val view: ViewGroup = object : FrameLayout(ServiceLocator.application) {
        override fun onVisibilityChanged(changedView: View, visibility: Int) {
            super.onVisibilityChanged(changedView, visibility)
            // This is also called when an ancestor's visibility changes, so showing a hidden
            // parent retries the count; countImpression rechecks everything itself.
            if (visibility == VISIBLE) countImpression()
        }
    }

    /**
     * The job of the latest load; the next load call cancels it.
     */
    private var loading: Job? = null
    /**
     * Written inside the load coroutine and read by isReady and countImpression, so the write must
     * be visible to callers on other threads.
     */
    @Volatile
    private var loaded: LoadedAd<BannerAdapter>? = null
    /**
     * Set by the adapter's callback; it is only consulted when useNetworkCallback chooses the
     * network callback.
     */
    private var networkImpression = false
    /**
     * Keeps impressions to one per loaded ad; it is cleared only when a new ad is installed.
     */
    private var impressionCounted = false

    private val adapterListener = object : AdapterListener {
        override fun onImpression() {
            // Set before counting, so countImpression sees it when the network callback is the
            // deciding signal.
            networkImpression = true
            countImpression()
        }

        override fun onClicked() {
            track(Type.CLICK)
            listener?.onClicked(placementId)
        }
    }

    /** Gives each adapter the listener before it loads: a network may report its impression as it loads. */
    private val adProvider: AdProvider<BannerAdapter> = { wrapper, request ->
        AdProviderCatalog.Banner(wrapper, request).onSuccess { it.listener = adapterListener }
    }

    fun load() {
        track(Type.LOAD)
        // Cleared when loading starts, not on success, so an impression the new adapter reports
        // while it loads is still seen by the countImpression call at the end of the success
        // branch.
        networkImpression = false
        loading?.cancel()
        loading = ServiceLocator.scope.launch {
            when (val result = ServiceLocator.waterfallLoader.load(placementId, adProvider, BannerSize(size.width, size.height))) {
                is Either.Success -> {
                    // The previous adapter is released before it is replaced; nothing else in this
                    // class destroys it.
                    loaded?.adapter?.destroy()
                    loaded = result.value
                    // Reset only after loaded points to the new ad, so the new ad can be counted
                    // once.
                    impressionCounted = false
                    view.removeAllViews()
                    view.addView(result.value.adapter.view)
                    track(Type.FILL, result.value.result.networkName)
                    listener?.onLoaded(placementId, result.value.loadResult)
                    // Counts right away in case the view is already shown or the network has
                    // already reported its impression.
                    countImpression()
                }
                is Either.Error ->
                    track(if (result.error == LoadError.NoFill) Type.NO_FILL else Type.LOAD_FAILURE, result.error.message)
            }
        }
    }

    /**
     * Becomes true after the first successful load and stays true, since nothing in this class
     * sets loaded back to null.
     */
    fun isReady() = loaded != null

    private fun countImpression() {
        // Before any ad has loaded, visibility and network callbacks have nothing to count.
        val ad = loaded ?: return
        if (impressionCounted) return
        // When the network callback decides, a visible view is not enough and only the adapter's
        // onImpression counts; otherwise the adapter's callback still counts only once
        // view.isShown is true.
        val shown = if (ad.result.useNetworkCallback(ServiceLocator.viewabilityConfigurationService)) networkImpression else view.isShown
        if (!shown) return
        impressionCounted = true
        track(Type.IMPRESSION)
        // adSpace is read when the impression happens, so it must be set before the view is shown.
        listener?.onImpression(placementId, ImpressionData(ad.result.networkName, adSpace))
    }

    /** Hands the event to the debugging suite's Event Viewer. */
    private fun track(type: Type, detail: String? = null) =
        ServiceLocator.eventViewerRepository.saveEvent(ViewerEvent(placementId, AdType.BANNER, type, detail))
}
