/*
 * Holds the core fullscreen ads of one kind in a concurrent map keyed by placement id and passes
 * their callbacks through one Events relay to every added listener. Load and the
 * placement-specific shows create a placement's ad on demand through the subclass's create.
 * isReady, isAdSpaceCapped and the shows without a placement never create an ad. A show without a
 * placement therefore chooses only among ads already made, and does nothing until some placement
 * has been loaded or shown.
 */
package com.weldedor.android.xmediator.core.api

import android.app.Activity
import com.drabenex.xmediator.core.api.AppOpen
import com.drabenex.xmediator.core.api.Interstitial
import com.drabenex.xmediator.core.api.Rewarded
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.api.listeners.RewardListener
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.drabenex.xmediator.core.di.ServiceLocator
import com.drabenex.xmediator.core.domain.fullscreen.FullscreenAd
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The fullscreen ads of one kind by placement id: one core ad a placement, made at its first load
 * or show (so only after initialization). Every added listener hears the events of each placement.
 */
abstract class FullscreenAds<L> internal constructor() where L : LoadListener, L : ShowListener {
    private val ads = ConcurrentHashMap<String, FullscreenAd>()
    /**
     * A copy-on-write list lets listeners be added while an event is being passed out.
     */
    private val listeners = CopyOnWriteArrayList<L>()

    /** Makes the placement's core ad with [events] as its listener; answers the ad it wraps. */
    internal abstract fun create(placementId: String): FullscreenAd

    fun addListener(listener: L) {
        listeners += listener
    }

    /**
     * Each load passes a newly built CustomProperties.
     */
    fun load(placementId: String) = ad(placementId).load(CustomProperties())

    /**
     * True when any ad made so far is ready, and false while none has been made.
     */
    fun isReady() = ads.values.any { it.isReady() }

    fun isReady(placementId: String) = ads[placementId]?.isReady() ?: false

    /**
     * Asks the shared capping service, so the answer does not depend on which ads of this kind
     * exist.
     */
    fun isAdSpaceCapped(adSpace: String) = ServiceLocator.adSpaceCapping.isCapped(adSpace)

    fun show(activity: Activity) = showAny(activity, null)

    fun show(activity: Activity, adSpace: String) = showAny(activity, adSpace)

    fun show(placementId: String, activity: Activity) = ad(placementId).show(activity, null)

    fun show(placementId: String, activity: Activity, adSpace: String) = ad(placementId).show(activity, adSpace)

    /**
     * The first call for a placement runs create, which sets events as the ad's listener; later
     * calls reuse the stored ad.
     */
    private fun ad(placementId: String) = ads.getOrPut(placementId) { create(placementId) }

    /** Shows a ready placement; with none ready, the first one reports why it can't show. */
    private fun showAny(activity: Activity, adSpace: String?) =
        (ads.values.firstOrNull { it.isReady() } ?: ads.values.firstOrNull())?.show(activity, adSpace)

    /**
     * Subclasses pass this relay to each core ad in create, and it is already set by then because
     * create runs only through ad().
     */
    internal val events = Events()

    internal inner class Events : Interstitial.Listener, Rewarded.Listener, AppOpen.Listener {
        override fun onLoaded(placementId: String, loadResult: LoadResult) =
            listeners.forEach { it.onLoaded(placementId, loadResult) }

        override fun onFailedToLoad(placementId: String, loadError: LoadError) =
            listeners.forEach { it.onFailedToLoad(placementId, loadError) }

        override fun onShowed(placementId: String) = listeners.forEach { it.onShowed(placementId) }

        override fun onImpression(placementId: String, impressionData: ImpressionData) =
            listeners.forEach { it.onImpression(placementId, impressionData) }

        override fun onClicked(placementId: String) = listeners.forEach { it.onClicked(placementId) }

        override fun onDismissed(placementId: String) = listeners.forEach { it.onDismissed(placementId) }

        override fun onFailedToShow(placementId: String, showError: ShowError) =
            listeners.forEach { it.onFailedToShow(placementId, showError) }

        // Only listeners that also implement RewardListener hear the reward; the others are
        // skipped.
        override fun onEarnedReward(placementId: String) =
            listeners.forEach { (it as? RewardListener)?.onEarnedReward(placementId) }
    }
}
