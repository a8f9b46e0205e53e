/*
 * Java-static bridge from Unity to XMediatorAds.interstitial. Listener registration, loading and
 * showing are wrapped in blocks handed to mainThreadExecutor and return Unit immediately. Their
 * results arrive through the UnityFullScreenListener wrapped by InterstitialAdsBackgroundListener.
 * isReady and isAdSpaceCapped bypass the executor and query the SDK synchronously on the caller's
 * thread.
 */
package com.weldedor.android.xmediator.unityproxy.fullscreen

import android.app.Activity
import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.weldedor.android.xmediator.core.api.XMediatorAds
import java.util.concurrent.Executor

object InterstitialAdsProxy {

    private var backgroundThreadExecutor: Executor = BackgroundThreadExecutor

    private var mainThreadExecutor: Executor = MainThreadExecutor

    @JvmStatic
    fun addListener(listener: UnityFullScreenListener) = runAsyncOnMainThread {
        // A fresh wrapper is built on every call, so one Unity listener added twice reaches the
        // SDK as two listeners, and its events are forwarded twice unless the SDK filters them.
        XMediatorAds.interstitial.addListener(
            InterstitialAdsBackgroundListener(listener, backgroundThreadExecutor)
        )
    }

    @JvmStatic
    fun isAdSpaceCapped(adSpace: String) = XMediatorAds.interstitial.isAdSpaceCapped(adSpace)

    @JvmStatic
    fun isReady() = XMediatorAds.interstitial.isReady()

    @JvmStatic
    fun isReady(placementId: String) = XMediatorAds.interstitial.isReady(placementId)

    @JvmStatic
    fun load(placementId: String) = runAsyncOnMainThread {
        XMediatorAds.interstitial.load(placementId)
    }

    private fun runAsyncOnMainThread(block: () -> Unit) {
        mainThreadExecutor.execute { block() }
    }

    @JvmStatic
    fun show(activity: Activity) = runAsyncOnMainThread {
        XMediatorAds.interstitial.show(activity)
    }

    @JvmStatic
    fun show(placementId: String, activity: Activity) = runAsyncOnMainThread {
        XMediatorAds.interstitial.show(placementId, activity)
    }

    @JvmStatic
    fun showFromAdSpace(activity: Activity, adSpace: String) = runAsyncOnMainThread{
        XMediatorAds.interstitial.show(activity, adSpace)
    }

    @JvmStatic
    fun showFromAdSpace(placementId: String, activity: Activity, adSpace: String) = runAsyncOnMainThread{
        XMediatorAds.interstitial.show(placementId, activity, adSpace)
    }
}
