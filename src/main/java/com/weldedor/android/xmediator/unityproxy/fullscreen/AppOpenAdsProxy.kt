/*
 * Static entry points, exposed to Java through @JvmStatic, that forward Unity's app-open requests
 * to XMediatorAds.appOpen. Calls that change state (addListener, load and the show overloads) are
 * submitted to mainThreadExecutor and return Unit, so their outcome reaches the caller only
 * through the registered listener. The queries isReady and isAdSpaceCapped instead run on the
 * calling thread and return the SDK's answer directly.
 */
package com.weldedor.android.xmediator.unityproxy.fullscreen

import android.app.Activity
import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.weldedor.android.xmediator.core.api.XMediatorAds
import java.util.concurrent.Executor

object AppOpenAdsProxy {

    private var backgroundThreadExecutor: Executor = BackgroundThreadExecutor

    private var mainThreadExecutor: Executor = MainThreadExecutor

    @JvmStatic
    fun addListener(listener: UnityFullScreenListener) = runAsyncOnMainThread {
        // Each call builds a new wrapper, so passing the same Unity listener twice registers two
        // distinct objects with the SDK.
        XMediatorAds.appOpen.addListener(AppOpenAdsBackgroundListener(listener, backgroundThreadExecutor))
    }

    @JvmStatic
    fun isAdSpaceCapped(adSpace: String) = XMediatorAds.appOpen.isAdSpaceCapped(adSpace)

    @JvmStatic
    fun isReady() = XMediatorAds.appOpen.isReady()

    @JvmStatic
    fun isReady(placementId: String) = XMediatorAds.appOpen.isReady(placementId)

    @JvmStatic
    fun load(placementId: String) = runAsyncOnMainThread{
        XMediatorAds.appOpen.load(placementId)
    }

    private fun runAsyncOnMainThread(block: () -> Unit) {
        mainThreadExecutor.execute { block() }
    }

    @JvmStatic
    fun show(activity: Activity) = runAsyncOnMainThread {
        XMediatorAds.appOpen.show(activity)
    }

    @JvmStatic
    fun show(placementId: String, activity: Activity) = runAsyncOnMainThread {
        XMediatorAds.appOpen.show(placementId, activity)
    }

    @JvmStatic
    fun showFromAdSpace(activity: Activity, adSpace: String) = runAsyncOnMainThread {
        XMediatorAds.appOpen.show(activity, adSpace)
    }

    @JvmStatic
    fun showFromAdSpace(placementId: String, activity: Activity, adSpace: String) = runAsyncOnMainThread {
        XMediatorAds.appOpen.show(placementId, activity, adSpace)
    }
}
