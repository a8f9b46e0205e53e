package com.weldedor.android.xmediator.core.api

import com.drabenex.xmediator.core.api.Rewarded

/** The rewarded ads of each placement (XMediatorAds.getRewarded()); its listener hears the reward too. */
class RewardedAds internal constructor() : FullscreenAds<RewardedAds.Listener>() {

    interface Listener : Rewarded.Listener

    override fun create(placementId: String) = Rewarded.create(placementId).also { it.listener = events }.fullscreen
}
