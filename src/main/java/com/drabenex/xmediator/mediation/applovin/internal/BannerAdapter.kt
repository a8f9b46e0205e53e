/*
 * Wraps one AppLovinAdView for a zone. The view is created lazily on first access. load wires the
 * listeners into it and suspends until AppLovin answers. destroy tears the view down.
 */
package com.drabenex.xmediator.mediation.applovin.internal

import com.applovin.adview.AppLovinAdView
import com.applovin.sdk.AppLovinAdSize
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.mediation.adapters.AdapterListener
import com.drabenex.xmediator.core.domain.mediation.adapters.MediationNetworkBannerAdapter

/** An AppLovin banner of a zone, in the AppLovin size that holds the banner's size. */
internal class BannerAdapter(private val zoneId: ZoneId, private val bannerSize: BannerSize) : MediationNetworkBannerAdapter {
    override var listener: AdapterListener? = null

    override val view by lazy {
        // Height is checked first: a banner at least as tall as MREC gets MREC even if it is
        // narrow. Otherwise one at least as wide as LEADER gets LEADER, and anything smaller gets
        // BANNER.
        val size = when {
            bannerSize.height >= AppLovinAdSize.MREC.height -> AppLovinAdSize.MREC
            bannerSize.width >= AppLovinAdSize.LEADER.width -> AppLovinAdSize.LEADER
            else -> AppLovinAdSize.BANNER
        }
        AppLovinAdView(AppLovinSdk.instance, size, zoneId.value, AppLovinSdk.context)
    }

    /**
     * The loaded ad itself is dropped from the result; the view keeps it for display.
     */
    override suspend fun load() = AppLovinSdk.awaitAd {
        view.setAdLoadListener(it)
        view.setAdDisplayListener(AppLovinSdk.displayListener(listener))
        view.setAdClickListener { listener?.onClicked() }
        view.loadNextAd()
    }.mapSuccess { }

    override fun destroy() = view.destroy()
}
