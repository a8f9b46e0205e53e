/*
 * Runs one placement's load and show cycle on the shared main-thread scope: load starts a
 * waterfall coroutine, cancelling the earlier one, and stores the winning ad; show checks the
 * state and capping, hands that ad to its adapter once and relays the adapter's callbacks to the
 * listeners. requested, loading and loaded are the state these methods share; a show clears loaded
 * and requested, so each show needs a new load, and destroy releases the unshown adapter. Each
 * step is also recorded in the Event Viewer through track.
 */
package com.drabenex.xmediator.core.domain.fullscreen

import android.app.Activity
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.api.listeners.ExpirationListener
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.api.listeners.RewardListener
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.drabenex.xmediator.core.di.ServiceLocator
import com.drabenex.xmediator.core.domain.adprovider.adrepository.entities.AdProvider
import com.drabenex.xmediator.core.domain.adspace.AdSpaceCapping
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.adapters.AdapterListener
import com.drabenex.xmediator.core.domain.waterfall.LoadedAd
import com.drabenex.xmediator.core.domain.waterfall.WaterfallLoader
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.ViewerEvent
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.ViewerEvent.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * One placement's fullscreen ad (interstitial, rewarded or app open): loaded through the
 * placement's waterfall, shown once, its events reported to the listeners on the main thread.
 */
class FullscreenAd internal constructor(
    private val adType: AdType,
    private val adProvider: AdProvider<FullscreenAdapter>,
    private val placementId: String,
    private val waterfall: WaterfallLoader,
    private val capping: AdSpaceCapping,
    private val scope: CoroutineScope,
) {
    /**
     * Listeners are read when each event fires, so one replaced during a load receives that load's
     * result.
     */
    var loadListener: LoadListener? = null
    var showListener: ShowListener? = null
    var rewardListener: RewardListener? = null
    var expirationListener: ExpirationListener? = null

    /** The load listener, under the name that Interstitial and AppOpen use. */
    var listener: LoadListener? by ::loadListener

    /** The show listener, under the name that Interstitial and AppOpen use. */
    var secondaryListener: ShowListener? by ::showListener

    /**
     * Set by load and cleared by a show or destroy; it is what tells NotRequested apart from
     * NotReady.
     */
    private var requested = false
    /**
     * The running waterfall coroutine, kept so that a new load or destroy can cancel it.
     */
    private var loading: Job? = null
    /**
     * Volatile so that isReady, called from another thread, sees what the main-thread coroutine
     * wrote.
     */
    @Volatile
    private var loaded: LoadedAd<FullscreenAdapter>? = null

    /**
     * A stored ad survives a failed reload: e.g. a load fills, then a second load returns NoFill,
     * and isReady stays true with the first ad.
     */
    fun load(customProperties: CustomProperties) {
        XMediatorLogger.debug(Category.waterfall) { "Loading $adType $placementId, $customProperties" }
        // Set before the coroutine runs, so a show right after load reports NotReady rather than
        // NotRequested.
        requested = true
        track(Type.LOAD)
        // Cancels the earlier waterfall coroutine so that only the latest load keeps running.
        loading?.cancel()
        loading = scope.launch {
            when (val result = waterfall.load(placementId, adProvider)) {
                is Either.Success -> {
                    // Releases the earlier ad, which was never shown, before replacing it, so a
                    // reload does not leave its adapter alive.
                    loaded?.adapter?.destroy()
                    loaded = result.value
                    track(Type.FILL, result.value.loadResult.networkName)
                    loadListener?.onLoaded(placementId, result.value.loadResult)
                }
                is Either.Error -> {
                    // Only NoFill counts as NO_FILL; RequestFailed is a LOAD_FAILURE.
                    track(if (result.error == LoadError.NoFill) Type.NO_FILL else Type.LOAD_FAILURE, result.error.message)
                    loadListener?.onFailedToLoad(placementId, result.error)
                }
            }
        }
    }

    /**
     * True from a successful load until a show or destroy.
     */
    fun isReady() = loaded != null

    /**
     * Lets the game check the limit without trying a show.
     */
    fun isAdSpaceCapped(adSpace: String) = capping.isCapped(adSpace)

    /**
     * The checks run in order and the first failing one names the error: e.g. an ad never loaded
     * gives NotRequested even when its space is also capped; a null adSpace skips capping.
     */
    fun show(activity: Activity, adSpace: String?) {
        val ad = loaded
        val error = when {
            !requested -> ShowError.NotRequested
            ad == null -> ShowError.NotReady
            adSpace != null && capping.isCapped(adSpace) -> ShowError.Capped
            else -> null
        }
        // Testing ad == null too lets ad be smart-cast to non-null for the rest of the method.
        if (ad == null || error != null) {
            track(Type.SHOW_FAILURE, (error ?: ShowError.NotReady).message)
            showListener?.onFailedToShow(placementId, error ?: ShowError.NotReady)
            return
        }
        // An ad is shown once; the next show needs a new load.
        loaded = null
        // State is cleared before the adapter shows, so a second show during this one fails with
        // NotRequested.
        requested = false
        // The listener captures ad and adSpace, so later loads do not change the network or space
        // that these callbacks report.
        ad.adapter.show(activity, object : AdapterListener {
            // A show is counted only when the adapter confirms it: with a limit of 2, after two
            // confirmed shows the next show fails with Capped.
            override fun onShowed() {
                adSpace?.let(capping::countShow)
                track(Type.SHOW)
                showListener?.onShowed(placementId)
            }

            override fun onImpression() {
                track(Type.IMPRESSION)
                showListener?.onImpression(placementId, ImpressionData(ad.loadResult.networkName, adSpace))
            }

            override fun onClicked() {
                track(Type.CLICK)
                showListener?.onClicked(placementId)
            }

            override fun onDismissed() {
                // loaded no longer points to this ad, so its adapter is released here on
                // dismissal.
                ad.adapter.destroy()
                track(Type.DISMISS)
                showListener?.onDismissed(placementId)
            }

            // Failures after the checks passed arrive as ShowFailed with the adapter's message;
            // the state is already cleared, so a new load is needed.
            override fun onFailedToShow(message: String) {
                track(Type.SHOW_FAILURE, message)
                showListener?.onFailedToShow(placementId, ShowError.ShowFailed(message))
            }

            // Rewards are forwarded but not tracked in the Event Viewer.
            override fun onEarnedReward() {
                rewardListener?.onEarnedReward(placementId)
            }
        })
    }

    /** Hands the event to the debugging suite's Event Viewer. */
    private fun track(type: Type, detail: String? = null) =
        ServiceLocator.eventViewerRepository.saveEvent(ViewerEvent(placementId, adType, type, detail))

    /**
     * Cancels a running load and releases the unshown ad; an ad being shown is not in loaded and
     * is released only on its dismissal.
     */
    fun destroy() {
        loading?.cancel()
        loaded?.adapter?.destroy()
        loaded = null
        requested = false
    }
}
