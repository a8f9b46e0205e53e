package com.drabenex.xmediator.core.domain.rewarded

import com.drabenex.xmediator.core.domain.fullscreen.FullscreenAdapter

/** Reports the reward through AdapterListener.onEarnedReward. */
interface RewardedAdapter : FullscreenAdapter
