/*
 * Extends the full-screen callbacks with a required reward notification for each placement id.
 */
package com.weldedor.android.xmediator.unityproxy.fullscreen

interface UnityRewardedAdsListener : UnityFullScreenListener {
    fun onEarnedReward(placementId: String)
}
