/*
 * Forwards RewardedAds.Listener callbacks to a UnityRewardedAdsListener. Every callback except
 * onEarnedReward is wrapped in a block for the injected executor, with SDK entities converted to
 * DTOs inside that block. onEarnedReward calls the Unity listener directly, so if the executor
 * defers work, a reward can reach Unity before events the SDK reported earlier, such as onShowed
 * or onImpression.
 */
package com.weldedor.android.xmediator.unityproxy.fullscreen

import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.dto.toDto
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError
import com.weldedor.android.xmediator.core.api.RewardedAds
import java.util.concurrent.Executor

internal class RewardedAdsBackgroundListener(
    private val rewardedListener: UnityRewardedAdsListener,
    private val backgroundThreadExecutor: Executor
) : RewardedAds.Listener {

    /**
     * This only submits the block and does not wait for it, so the SDK callback can return before
     * the Unity listener runs.
     */
    private fun runOnBackgroundThread(block: () -> Unit) {
        backgroundThreadExecutor.execute { block() }
    }

    override fun onClicked(placementId: String) {
        runOnBackgroundThread {
            rewardedListener.onClicked(placementId)
        }
    }

    override fun onDismissed(placementId: String) {
        runOnBackgroundThread {
            rewardedListener.onDismissed(placementId)
        }
    }

    // Forwarded directly on the calling thread, not through the background executor.
    override fun onEarnedReward(placementId: String) {
        rewardedListener.onEarnedReward(placementId)
    }

    override fun onFailedToShow(placementId: String, showError: ShowError) {
        runOnBackgroundThread {
            // showError.toDto() is evaluated when the block runs, so the ShowError instance stays
            // referenced until then.
            rewardedListener.onFailedToShow(placementId, showError.toDto())
        }
    }

    override fun onImpression(placementId: String, impressionData: ImpressionData) {
        runOnBackgroundThread {
            rewardedListener.onImpression(placementId, ImpressionDataDto.from(impressionData))
        }
    }

    override fun onLoaded(placementId: String, loadResult: LoadResult) {
        runOnBackgroundThread {
            rewardedListener.onLoaded(placementId, LoadResultDto.from(loadResult))
        }
    }

    override fun onShowed(placementId: String) {
        runOnBackgroundThread {
            rewardedListener.onShowed(placementId)
        }
    }
}
