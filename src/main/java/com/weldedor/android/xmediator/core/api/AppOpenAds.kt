/*
 * Gives FullscreenAds a core app-open ad for each placement, wired to the shared events relay that
 * passes its callbacks to every added listener.
 */
package com.weldedor.android.xmediator.core.api

import com.drabenex.xmediator.core.api.AppOpen

/** The app-open ads of each placement (XMediatorAds.appOpen). */
class AppOpenAds internal constructor() : FullscreenAds<AppOpenAds.Listener>() {

    interface Listener : AppOpen.Listener

    override fun create(placementId: String) = AppOpen.create(placementId).also { it.listener = events }.fullscreen
}
