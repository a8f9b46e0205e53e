/*
 * Wraps a FullscreenAd as the public rewarded ad, with every member forwarding to that one
 * instance. Instances come from the companion create methods, which refuse to run before
 * ServiceLocator is initialized and build the ad with the default rewarded provider. The listener
 * property spreads one object across the load, show and reward slots of the wrapped ad.
 */
package com.drabenex.xmediator.core.api

import android.app.Activity
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.listeners.ExpirationListener
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.api.listeners.RewardListener
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.drabenex.xmediator.core.di.ServiceLocator
import com.drabenex.xmediator.core.domain.adprovider.adrepository.entities.AdProviderCatalog
import com.drabenex.xmediator.core.domain.fullscreen.FullscreenAd
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType

class Rewarded(internal val fullscreen: FullscreenAd) {

    fun destroy() = fullscreen.destroy()

    internal var expirationListener: ExpirationListener? by fullscreen::expirationListener
    /**
     * The getter reads back only loadListener, so it returns null when that slot holds something
     * that is not a Listener.
     */
    var listener: Listener?
        get() = fullscreen.loadListener as? Listener
        set(value) {
            fullscreen.loadListener = value
            fullscreen.showListener = value
            fullscreen.rewardListener = value
        }

    fun isAdSpaceCapped(adSpace: String) = fullscreen.isAdSpaceCapped(adSpace)

    fun isReady() = fullscreen.isReady()

    @JvmOverloads
    fun load(customProperties: CustomProperties = CustomProperties()) = fullscreen.load(customProperties)

    fun show(activity: Activity) = fullscreen.show(activity, adSpace = null)

    fun show(activity: Activity, adSpace: String) = fullscreen.show(activity, adSpace)

    @Suppress("UNUSED_PARAMETER")
    companion object {

        @JvmStatic
        @JvmOverloads
        fun create(activity: Activity, placementId: String, test: Boolean = false, verbose: Boolean = false): Rewarded = create(placementId)

        @JvmStatic
        fun create(placementId: String): Rewarded {
            // Creating before initialization throws IllegalStateException rather than returning an
            // ad that cannot work.
            if (!ServiceLocator.isInitialized()) throw IllegalStateException("XMediator has not been initialized yet. Make sure to call XMediator.initialize()")
            // The provider is always the catalog's default for rewarded ads, whatever placementId
            // is given.
            val fullscreenAd = ServiceLocator.createFullscreenAd(AdType.REWARDED, AdProviderCatalog.adapters.rewarded.defaultProvider, placementId)
            return Rewarded(fullscreenAd)
        }
    }

    interface Listener : LoadListener, ShowListener, RewardListener
}
