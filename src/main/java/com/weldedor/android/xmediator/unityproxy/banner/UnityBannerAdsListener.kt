/*
 * Callback interface for the Unity side. Every method has an empty default, so implementers
 * override only the events they need.
 */
package com.weldedor.android.xmediator.unityproxy.banner

import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto

interface UnityBannerAdsListener {
    fun onClicked(placementId: String) {}
    fun onImpression(placementId: String, impressionData: ImpressionDataDto) {}
    fun onLoaded(placementId: String, loadResult: LoadResultDto) {}
}
