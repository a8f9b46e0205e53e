/*
 * Exposes rewarded-ad operations to Unity as static JVM methods, each forwarding to
 * XMediatorAds.getRewarded(). Listener registration, loading and showing are posted to the
 * main-thread executor and return at once. The capped and ready queries run directly. Each Unity
 * listener is wrapped in RewardedAdsBackgroundListener together with the background executor
 * before it is registered.
 */
package com.weldedor.android.xmediator.unityproxy.fullscreen

import android.app.Activity
import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.weldedor.android.xmediator.core.api.XMediatorAds
import java.util.concurrent.Executor

object RewardedAdsProxy {

    private var backgroundThreadExecutor: Executor = BackgroundThreadExecutor
    private var mainThreadExecutor: Executor = MainThreadExecutor

    @JvmStatic
    fun addListener(listener: UnityRewardedAdsListener) {
        runAsyncOnMainThread { XMediatorAds.getRewarded().addListener(RewardedAdsBackgroundListener(listener, backgroundThreadExecutor)) }
    }

    @JvmStatic
    fun isAdSpaceCapped(adSpace: String): Boolean = XMediatorAds.getRewarded().isAdSpaceCapped(adSpace)

    @JvmStatic
    fun isReady(): Boolean = XMediatorAds.getRewarded().isReady()

    @JvmStatic
    fun isReady(placementId: String): Boolean = XMediatorAds.getRewarded().isReady(placementId)

    @JvmStatic
    fun load(placementId: String) {
        runAsyncOnMainThread { XMediatorAds.getRewarded().load(placementId) }
    }

    @JvmStatic
    fun show(activity: Activity) {
        runAsyncOnMainThread { XMediatorAds.getRewarded().show(activity) }
    }

    @JvmStatic
    fun show(placementId: String, activity: Activity) {
        runAsyncOnMainThread { XMediatorAds.getRewarded().show(placementId, activity) }
    }

    @JvmStatic
    fun showFromAdSpace(activity: Activity, adSpace: String) {
        runAsyncOnMainThread { XMediatorAds.getRewarded().show(activity, adSpace) }
    }

    @JvmStatic
    fun showFromAdSpace(placementId: String, activity: Activity, adSpace: String) {
        runAsyncOnMainThread { XMediatorAds.getRewarded().show(placementId, activity, adSpace) }
    }

    /**
     * Posts function and returns at once, so callers get no result and do not see any exception it
     * throws.
     */
    private fun runAsyncOnMainThread(function: () -> Unit) {
        mainThreadExecutor.execute { function() }
    }
}
