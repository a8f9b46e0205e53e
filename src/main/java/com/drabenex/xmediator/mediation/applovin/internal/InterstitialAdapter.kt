/*
 * Loads one AppLovin ad for a zone and keeps it, then shows it in a new AppLovinInterstitialAd
 * bound to the given activity. The same class also serves app-open ads.
 */
package com.drabenex.xmediator.mediation.applovin.internal

import android.app.Activity
import android.app.Application
import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.sdk.AppLovinAd
import com.drabenex.xmediator.core.domain.appopen.AppOpenAdapter
import com.drabenex.xmediator.core.domain.mediation.adapters.AdapterListener
import com.drabenex.xmediator.core.domain.mediation.adapters.MediationNetworkInterstitialAdapter
import com.applovin.sdk.AppLovinSdk as AppLovin

/** An AppLovin interstitial of a zone; app-open ads are served the same way. */
internal class InterstitialAdapter(
    private val application: Application,
    private val zoneId: ZoneId,
) : MediationNetworkInterstitialAdapter, AppOpenAdapter {
    private var ad: AppLovinAd? = null

    /**
     * onSuccess stores the ad and mapSuccess reduces the result to Unit. A failed load leaves any
     * earlier ad in place.
     */
    override suspend fun load() = AppLovinSdk.loadAd(zoneId).onSuccess { ad = it }.mapSuccess { }

    override fun show(activity: Activity, listener: AdapterListener) {
        // Showing before any successful load reports onFailedToShow and returns without touching
        // AppLovin.
        val ad = ad ?: return listener.onFailedToShow("No AppLovin interstitial loaded")
        AppLovinInterstitialAd.create(AppLovin.getInstance(application), activity).apply {
            setAdDisplayListener(AppLovinSdk.displayListener(listener))
            setAdClickListener { listener.onClicked() }
            showAndRender(ad)
        }
    }
}
