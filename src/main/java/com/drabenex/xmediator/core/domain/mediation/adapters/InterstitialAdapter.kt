package com.drabenex.xmediator.core.domain.mediation.adapters

import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.fullscreen.FullscreenAdapter
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter

interface InterstitialAdapter : FullscreenAdapter

// The adapter types under the names that the network adapters use.
typealias MediationNetworkInterstitialAdapter = InterstitialAdapter
typealias MediationNetworkRewardedAdapter = RewardedAdapter
typealias MediationNetworkBannerAdapter = BannerAdapter
