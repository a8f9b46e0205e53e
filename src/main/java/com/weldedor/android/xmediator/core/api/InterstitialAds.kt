/*
 * Gives FullscreenAds a core interstitial for each placement, wired to the shared events relay
 * that passes its callbacks to every added listener.
 */
package com.weldedor.android.xmediator.core.api

import com.drabenex.xmediator.core.api.Interstitial

/** The interstitial ads of each placement (XMediatorAds.interstitial). */
class InterstitialAds internal constructor() : FullscreenAds<InterstitialAds.Listener>() {

    interface Listener : Interstitial.Listener

    override fun create(placementId: String) = Interstitial.create(placementId).also { it.listener = events }.fullscreen
}
