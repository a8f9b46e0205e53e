/*
 * Exposes the ads SDK to Unity through static JVM methods and handles thread switching. Setters,
 * openDebuggerSuite and startWith are posted to the main-thread executor and return at once.
 * Getters and isInitialized block the calling thread until the SDK answers on Dispatchers.Main.
 * The callback passed to startWith converts the init result, invokes the Unity callback on the
 * background executor and then logs the engine version.
 */
package com.weldedor.android.xmediator.unityproxy

import android.app.Activity
import android.content.Context
import com.drabenex.android.xmediator.unityproxy.dto.ConsentInformationDto
import com.drabenex.android.xmediator.unityproxy.dto.InitSettingsDto
import com.drabenex.android.xmediator.unityproxy.dto.UserPropertiesDto
import com.drabenex.android.xmediator.unityproxy.dto.toInitResultDto
import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.drabenex.android.xmediator.unityproxy.initialize.UnityInitCallback
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.api.XMediatorAds
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

internal object XMediatorAdsProxy {
    /**
     * Used only by runBlockingMainThread, so reads run on the Android main thread.
     */
    private val mainContext = Dispatchers.Main

    @JvmStatic
    fun setConsentInformation(consentInformation: ConsentInformationDto) {
        // Returns before the SDK has the value; the conversion from the DTO also runs on the main
        // thread.
        runOnUiThread { XMediatorAds.setConsentInformation(consentInformation.toConsentInformation()) }
    }

    @JvmStatic
    val consentInformation: ConsentInformationDto
        get() =
            runBlockingMainThread {
                // The conversion happens inside the blocking block, so the caller receives a
                // finished DTO.
                ConsentInformationDto.from(XMediatorAds.getConsentInformation())
            }

    @JvmStatic
    fun setUserProperties(userProperties: UserPropertiesDto) {
        runOnUiThread { XMediatorAds.setUserProperties(userProperties.toUserProperties()) }
    }

    @JvmStatic
    val userProperties: UserPropertiesDto
        get() =
            runBlockingMainThread {
                UserPropertiesDto.from(XMediatorAds.getUserProperties())
            }

    @JvmStatic
    fun isInitialized(): Boolean =
        runBlockingMainThread {
            XMediatorAds.isInitialized()
        }

    @JvmStatic
    fun openDebuggerSuite(context: Context) {
        runOnUiThread { XMediatorAds.openDebuggingSuite(context) }
    }

    @JvmStatic
    fun startWith(
        activity: Activity,
        unityVersion: String,
        appKey: String,
        initSettingsDto: InitSettingsDto,
        initCallback: UnityInitCallback
    ) {
        runOnUiThread {
            XMediatorAds.startWith(
                activity,
                appKey,
                initSettingsDto.toInitSettings(),
                initCallback(initCallback, unityVersion)
            )
        }
    }

    /**
     * Returns a lambda rather than calling Unity directly, so the Unity callback runs on the
     * background executor instead of the thread the SDK uses for the callback.
     */
    private fun initCallback(
        initCallback: UnityInitCallback,
        unityVersion: String
    ) = { initResult: InitResult ->
        runOnBackgroundThread {
            initCallback.onInitCompleted(initResult.toInitResultDto())
            // Logged only after initialization completes and the Unity callback has returned.
            logUnityVersion(unityVersion)
        }
    }

    private fun logUnityVersion(unityVersion: String) {
        XMediatorLogger.info(Category.init) {
            "Game engine name: Unity | Game engine version: $unityVersion"
        }
    }

    /**
     * Every fire-and-forget call goes through one of these two executors.
     */
    private var backgroundThreadExecutor: Executor =
        BackgroundThreadExecutor

    private var mainThreadExecutor: Executor =
        MainThreadExecutor

    /**
     * The calling thread waits while block runs on Dispatchers.Main, then receives its return
     * value.
     */
    private fun <T> runBlockingMainThread(block: () -> T) = runBlocking(mainContext) {
        block()
    }

    private fun runOnBackgroundThread(fn: () -> Unit) {
        backgroundThreadExecutor.execute {
            fn()
        }
    }

    private fun runOnUiThread(fn: () -> Unit) {
        mainThreadExecutor.execute { fn() }
    }
}
