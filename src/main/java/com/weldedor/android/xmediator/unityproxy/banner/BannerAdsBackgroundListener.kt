/*
 * Adapts the core banner listener to the Unity-facing listener. Each callback is queued on the
 * given executor. Impression and load results are converted to their DTO forms inside that queued
 * task, before they reach the UnityBannerAdsListener.
 */
package com.weldedor.android.xmediator.unityproxy.banner

import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.weldedor.android.xmediator.core.api.BannerAds
import java.util.concurrent.Executor

internal class BannerAdsBackgroundListener(
    private val bannerAdsListener: UnityBannerAdsListener,
    private val backgroundThreadExecutor: Executor
) : BannerAds.Listener {

    /**
     * Callbacks return at once. The wrapped listener runs later, on whatever thread the executor
     * supplies.
     */
    private fun runOnBackgroundThread(block: () -> Unit) {
        backgroundThreadExecutor.execute { block() }
    }

    override fun onClicked(placementId: String) {
        runOnBackgroundThread { bannerAdsListener.onClicked(placementId) }
    }

    override fun onImpression(placementId: String, impressionData: ImpressionData) {
        runOnBackgroundThread { bannerAdsListener.onImpression(placementId, ImpressionDataDto.from(impressionData)) }
    }

    override fun onLoaded(placementId: String, loadResult: LoadResult) {
        runOnBackgroundThread { bannerAdsListener.onLoaded(placementId, LoadResultDto.from(loadResult)) }
    }
}
