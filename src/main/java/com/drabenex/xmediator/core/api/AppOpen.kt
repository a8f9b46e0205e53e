/*
 * Exposes app-open ads as a thin wrapper over a FullscreenAd: create checks that the SDK is
 * initialized, then asks ServiceLocator for a fullscreen ad of type APP_OPEN backed by the
 * app-open provider, and every other member forwards to that ad. Setting the listener stores the
 * same object both as the fullscreen ad's listener and as its secondary listener.
 */
package com.drabenex.xmediator.core.api

import android.app.Activity
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.drabenex.xmediator.core.di.ServiceLocator
import com.drabenex.xmediator.core.domain.adprovider.adrepository.entities.AdProviderCatalog
import com.drabenex.xmediator.core.domain.fullscreen.FullscreenAd
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType

class AppOpen(internal val fullscreen: FullscreenAd) {

    companion object {
        @JvmStatic
        fun create(placementId: String): AppOpen {
            // Throws before anything is built, so create may only be called once ServiceLocator
            // reports the SDK as initialized.
            if (!ServiceLocator.isInitialized()) {
                throw IllegalStateException("XMediator has not been initialized yet. Make sure to call XMediator.initialize()")
            }
            return AppOpen(
                ServiceLocator.createFullscreenAd(
                    adType = AdType.APP_OPEN,
                    realAdProvider = AdProviderCatalog.Fullscreen.AppOpen,
                    adUnitId = placementId,
                )
            )
        }
    }

    interface Listener : LoadListener, ShowListener

    /**
     * The cast yields null, not an exception, when the fullscreen ad holds a listener that is not
     * an AppOpen.Listener.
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
     * JvmOverloads gives Java callers a no-argument load that passes an empty CustomProperties.
     */
    @JvmOverloads
    fun load(customProperties: CustomProperties = CustomProperties()) =
        fullscreen.load(customProperties)

    /**
     * Passes a null ad space, so no ad space is named for this show.
     */
    fun show(activity: Activity) = fullscreen.show(activity, null)

    fun show(activity: Activity, adSpace: String) = fullscreen.show(activity, adSpace)

}
