/*
 * Loads one AppLovin ad for a zone and shows it through an incentivized interstitial. The reward,
 * display and click events are forwarded to the caller's listener.
 */
package com.drabenex.xmediator.mediation.applovin.internal

import android.app.Activity
import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.sdk.AppLovinAd
import com.drabenex.xmediator.core.domain.mediation.adapters.AdapterListener
import com.drabenex.xmediator.core.domain.mediation.adapters.MediationNetworkRewardedAdapter

/** An AppLovin incentivized interstitial of a zone; the verified reward is the earned reward. */
internal class RewardedAdapter(private val zoneId: ZoneId) : MediationNetworkRewardedAdapter {
    private var ad: AppLovinAd? = null

    /**
     * The ad is kept for show, and the caller sees only success or the load error.
     */
    override suspend fun load() = AppLovinSdk.loadAd(zoneId).onSuccess { ad = it }.mapSuccess { }

    override fun show(activity: Activity, listener: AdapterListener) {
        val ad = ad ?: return listener.onFailedToShow("No AppLovin rewarded ad loaded")
        // Each show creates a new incentivized interstitial for the zone and plays the ad kept by
        // load. The slot passed as null gets no listener.
        AppLovinIncentivizedInterstitial.create(zoneId.value, AppLovinSdk.instance).show(
            ad,
            activity,
            { _, _ -> listener.onEarnedReward() },
            null,
            AppLovinSdk.displayListener(listener),
            { listener.onClicked() },
        )
    }
}
