/*
 * Exposes interstitial ads as a thin wrapper over a FullscreenAd of type INTERSTITIAL, backed by
 * the interstitial provider. Both create overloads end in the placement-id version, which checks
 * that the SDK is initialized before building the ad. Load, show, readiness and capping checks
 * forward to the fullscreen ad. The public listener is stored as both its listener and its
 * secondary listener, while the internal expiration listener lives only on the fullscreen ad.
 */
package com.drabenex.xmediator.core.api

import android.app.Activity
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.listeners.ExpirationListener
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.drabenex.xmediator.core.di.ServiceLocator
import com.drabenex.xmediator.core.domain.adprovider.adrepository.entities.AdProviderCatalog
import com.drabenex.xmediator.core.domain.fullscreen.FullscreenAd
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType

class Interstitial(internal val fullscreen: FullscreenAd) {

    companion object {
        // The activity and flags are accepted for compatibility only; creation goes through the placement id.
        @JvmStatic
        @JvmOverloads
        fun create(
            activity: Activity,
            placementId: String,
            test: Boolean = false,
            verbose: Boolean = false,
        ): Interstitial {
            return create(placementId)
        }

        @JvmStatic
        fun create(
            placementId: String,
        ): Interstitial {
            // Throws before anything is built, so neither overload may be called before
            // ServiceLocator reports the SDK as initialized.
            if (!ServiceLocator.isInitialized()) {
                throw IllegalStateException("XMediator has not been initialized yet. Make sure to call XMediator.initialize()")
            }
            return Interstitial(
                ServiceLocator.createFullscreenAd(
                    adType = AdType.INTERSTITIAL,
                    realAdProvider = AdProviderCatalog.Fullscreen.Interstitial,
                    adUnitId = placementId,
                )
            )
        }
    }

    interface Listener : LoadListener, ShowListener

    /**
     * Not stored here: reads and writes go straight to the fullscreen ad, and being internal, only
     * SDK code can set it.
     */
    internal var expirationListener: ExpirationListener?
        get() = fullscreen.expirationListener
        set(value) {
            fullscreen.expirationListener = value
        }

    /**
     * The cast yields null when the fullscreen ad holds a listener that is not an
     * Interstitial.Listener.
     */
    var listener: Listener?
        get() = fullscreen.listener as? Listener
        set(value) {
            fullscreen.listener = value // fullscreen Listener
            fullscreen.secondaryListener = value // public Listener
        }

    fun destroy() = fullscreen.destroy()

    fun isAdSpaceCapped(adSpace: String): Boolean = fullscreen.isAdSpaceCapped(adSpace)

    fun isReady(): Boolean = fullscreen.isReady()

    /**
     * Java callers get a no-argument load that passes an empty CustomProperties.
     */
    @JvmOverloads
    fun load(customProperties: CustomProperties = CustomProperties()) =
        fullscreen.load(customProperties)

    /**
     * Shows without naming an ad space by passing null.
     */
    fun show(activity: Activity) = fullscreen.show(activity, null)

    fun show(activity: Activity, adSpace: String) = fullscreen.show(activity, adSpace)

}
