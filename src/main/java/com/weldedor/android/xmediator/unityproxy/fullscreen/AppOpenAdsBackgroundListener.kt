/*
 * Adapts the SDK's AppOpenAds.Listener callbacks to a UnityFullScreenListener by re-posting every
 * callback onto the executor passed in at construction. AppOpenAdsProxy.addListener creates one of
 * these per registered Unity listener. Callbacks that carry SDK entities convert them to DTOs
 * inside the posted block, so the conversion runs on the executor thread rather than on the SDK's
 * calling thread.
 */
package com.weldedor.android.xmediator.unityproxy.fullscreen

import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.dto.toDto
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError
import com.weldedor.android.xmediator.core.api.AppOpenAds
import java.util.concurrent.Executor

internal class AppOpenAdsBackgroundListener(
    private val appOpenListener: UnityFullScreenListener,
    private val backgroundThreadExecutor: Executor
) : AppOpenAds.Listener {

    /**
     * Each callback returns to the SDK as soon as the block is submitted, and the Unity side sees
     * the event whenever the executor runs it.
     */
    private fun runOnBackgroundThread(block: () -> Unit) {
        backgroundThreadExecutor.execute { block() }
    }

    override fun onClicked(placementId: String) {
        runOnBackgroundThread {
            appOpenListener.onClicked(placementId)
        }
    }

    override fun onDismissed(placementId: String) {
        runOnBackgroundThread {
            appOpenListener.onDismissed(placementId)
        }
    }

    override fun onFailedToShow(placementId: String, showError: ShowError) {
        runOnBackgroundThread {
            // showError is captured by the block and is converted with toDto only when the block
            // runs.
            appOpenListener.onFailedToShow(placementId, showError.toDto())
        }
    }

    override fun onImpression(placementId: String, impressionData: ImpressionData) {
        runOnBackgroundThread {
            appOpenListener.onImpression(placementId, ImpressionDataDto.from(impressionData))
        }
    }

    override fun onLoaded(placementId: String, loadResult: LoadResult) {
        runOnBackgroundThread {
            appOpenListener.onLoaded(placementId, LoadResultDto.from(loadResult))
        }
    }

    override fun onShowed(placementId: String) {
        runOnBackgroundThread {
            appOpenListener.onShowed(placementId)
        }
    }
}
