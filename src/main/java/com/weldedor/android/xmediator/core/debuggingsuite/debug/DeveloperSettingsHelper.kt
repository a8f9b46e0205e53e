/*
 * Opens third-party mediation debugging tools by reflectively calling static entry points on
 * adapter classes that may be missing from the build, logging a warning with a formatted stack
 * trace when a lookup or call fails. If the adapter route to the Google ad inspector fails, it
 * calls the Mobile Ads SDK directly and passes a dynamic proxy as the close listener. It also
 * keeps two developer overrides, a fake country code and a test-mode override, in memory and
 * persists them to a Preferences DataStore. setDataStore must run before the setters persist
 * anything, because each write is skipped while the store is null; all writes run on
 * fire-and-forget IO coroutines.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.debug

import android.app.Activity
import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnAdInspectorClosedListener
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.debuggingSuite
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

object DeveloperSettingsHelper {

    /**
     * Null until setDataStore is called; while null, the setters' edit blocks never run.
     */
    private var dataStore: DataStore<Preferences>? = null

    private val fakeCountryCodeKey = stringPreferencesKey("x3m_fake_country_code")
    /**
     * Filled asynchronously by setDataStore, so a read right after that call may still see null.
     */
    var customCountryCode: String? = null

    /**
     * Stored as an int: 1 means true, 0 means false, and an absent key means no override (null).
     */
    internal val X3M_OVERRIDE_TEST_MODE_KEY = intPreferencesKey("x3m_override_test_mode")
    /**
     * Assigned only by initOverrideTestMode; setOverrideTestMode writes the store but leaves this
     * value unchanged.
     */
    var overrideTestMode: Boolean? = null
        private set

    fun openFairbidTestSuite(activity: Activity) {
        // Class.forName throws when the adapter class is not on the classpath, and the catch turns
        // that into a warning. The receiver is null because top-level Kotlin functions compile to
        // static methods on the ...Kt class.
        try {
            val clazz = Class.forName("com.drabenex.xmediator.mediation.fairbid.utils.TestSuiteUtilsKt")
            val method = clazz.getMethod("openTestSuite", Activity::class.java)
            method.invoke(null, activity)
        } catch (e: Exception) {
            XMediatorLogger.warning(Category.debuggingSuite) { fairbidTestSuiteError(e) }
        }
    }

    fun openGoogleAdInspector(context: Context) {
        try {
            val clazz = Class.forName("com.drabenex.xmediator.mediation.google_ads.utils.AdInspectorUtilsKt")
            val method = clazz.getMethod("openAdInspector", Context::class.java, Runnable::class.java)
            // The Runnable passed here only logs that the inspector closed.
            method.invoke(null, context, inspectorClosedCallback())
        } catch (e: Exception) {
            XMediatorLogger.warning(Category.debuggingSuite) { adInspectorError(e) }
            // Any failure on the adapter route, including a missing class, leads to a second
            // attempt through the SDK directly.
            openGoogleAdInspectorFallback(context)
        }
    }

    fun openMaxMediationDebugger(context: Context) {
        try {
            val clazz = Class.forName("com.drabenex.xmediator.mediation.applovin.max.MaxDebuggerUtilsKt")
            val method = clazz.getMethod("openMediationDebugger", Context::class.java)
            method.invoke(null, context)
        } catch (e: Exception) {
            XMediatorLogger.warning(Category.debuggingSuite) { maxMediationDebuggerError(e) }
        }
    }

    fun openCreativeDebugger(context: Context) {
        try {
            // Uses the same adapter class as openMaxMediationDebugger; only the method name
            // differs.
            val clazz = Class.forName("com.drabenex.xmediator.mediation.applovin.max.MaxDebuggerUtilsKt")
            val method = clazz.getMethod("openCreativeDebugger", Context::class.java)
            method.invoke(null, context)
        } catch (e: Exception) {
            XMediatorLogger.warning(Category.debuggingSuite) { maxCreativeDebuggerError(e) }
        }
    }

    fun openAppHarbrIntegrationDashboard(adSdk: String?) {
        // A null adSdk returns early, before any reflection is attempted.
        if (adSdk == null) {
            XMediatorLogger.warning(Category.debuggingSuite) { appHarbrAdSdkNullMessage() }
            return
        }
        try {
            Class.forName("com.weldedor.xmediator.tools.appharbr.utils.AppHarbrUtilsKt")
                .getMethod("openIntegrationDashboard", String::class.java)
                .invoke(null, adSdk)
        } catch (e: Exception) {
            XMediatorLogger.warning(Category.debuggingSuite) { appHarbrDashboardError(e) }
        }
    }

    private fun openGoogleAdInspectorFallback(context: Context) {
        try {
            XMediatorLogger.debug(Category.debuggingSuite) { adInspectorFallbackMessage() }
            val mobileAdsClass = MobileAds::class.java
            val listenerClass = OnAdInspectorClosedListener::class.java
            // Resolves the public static openAdInspector(Context, OnAdInspectorClosedListener) on
            // MobileAds by reflection.
            val method = mobileAdsClass.getMethod("openAdInspector", Context::class.java, listenerClass)

            // Listener implemented through a proxy; its close callback logs the inspector closing
            val proxy = Proxy.newProxyInstance(
                listenerClass.classLoader,
                arrayOf(listenerClass),
                InvocationHandler { proxyInstance, invokedMethod, args ->
                    onInspectorProxyInvoke(proxyInstance, invokedMethod, args)
                },
            )

            // The receiver is null because the target is static; reflection exceptions, including
            // those wrapping SDK errors, fall into the catch below.
            method.invoke(null, context, proxy)
        } catch (e: Exception) {
            XMediatorLogger.warning(Category.debuggingSuite) { adInspectorFallbackError(e) }
        }
    }

    private fun fakeCountryCodeLogMessage(code: String?): String = "Fake country code set: $code"

    private fun overrideTestModeLogMessage(value: Boolean?): String =
        "Override test device set: $value"

    private fun adInspectorFallbackMessage(): String =
        "Attempting to open Google's AdInspector using fallback"

    private fun adInspectorClosedMessage(): String = "Google's AdInspector closed."

    private fun appHarbrAdSdkNullMessage(): String =
        "Couldn't open AppHarbr's Integration Dashboard through adapter: adSdk is null"

    private fun fairbidTestSuiteError(e: Exception): String =
        "Couldn't open Fairbid Test Suite through adapter: ${e.message}, stacktrace: ${formatStackTrace(e)}"

    private fun adInspectorError(e: Exception): String =
        "Couldn't open Google's AdInspector through adapter: ${e.message}, stacktrace: ${formatStackTrace(e)}"

    private fun maxMediationDebuggerError(e: Exception): String =
        "Couldn't open Max's Mediation Debugger through adapter: ${e.message}, stacktrace: ${formatStackTrace(e)}"

    private fun maxCreativeDebuggerError(e: Exception): String =
        "Couldn't open Max's Creative Debugger through adapter: ${e.message}, stacktrace: ${formatStackTrace(e)}"

    private fun appHarbrDashboardError(e: Exception): String =
        "Couldn't open AppHarbr's Integration Dashboard through adapter: ${e.message}, stacktrace: ${formatStackTrace(e)}"

    private fun adInspectorFallbackError(e: Exception): String =
        "Couldn't open Google's AdInspector using fallback: ${e.message}, , stacktrace: ${formatStackTrace(e)}"

    fun openLevelPlayTestSuite(context: Context) {
        try {
            val clazz = Class.forName("com.drabenex.xmediator.mediation.levelplay.LevelPlayExtensionsKt")
            val method = clazz.getMethod("openIntegrationTestSuite", Context::class.java)
            method.invoke(null, context)
        } catch (e: Exception) {
            XMediatorLogger.warning(Category.debuggingSuite) { levelPlayTestSuiteError(e) }
        }
    }

    private fun levelPlayTestSuiteError(e: Exception): String =
        "Couldn't open LevelPlay's Test Suite through adapter: ${e.message}, stacktrace: ${formatStackTrace(e)}"

    fun setDataStore(dataStore: DataStore<Preferences>) {
        this.dataStore = dataStore
        // Launches on a new IO scope and returns at once. The lambda reads the field rather than
        // the parameter, so it sees whatever store is set when it runs.
        CoroutineScope(Dispatchers.IO).launch {
            customCountryCode = this@DeveloperSettingsHelper.dataStore?.data?.first()?.get(fakeCountryCodeKey)
        }
    }

    /**
     * Suspends until the first DataStore snapshot arrives. For example, a stored 1 gives true, 0
     * gives false, and a missing key or any other number gives null.
     */
    internal suspend fun initOverrideTestMode(dataStore: DataStore<Preferences>) {
        val value = dataStore.data.first()[X3M_OVERRIDE_TEST_MODE_KEY]
        overrideTestMode = when (value) {
            0 -> false
            1 -> true
            else -> null
        }
    }

    /**
     * For example, "us" stores "US" and sets customCountryCode to "US", while null or "" removes
     * the key. The in-memory value is assigned after the edit finishes, and it is assigned even
     * when no store is set.
     */
    fun setFakeCountryCode(countryCode: String?) {
        CoroutineScope(Dispatchers.IO).launch {
            dataStore?.edit {
                XMediatorLogger.debug(Category.debuggingSuite) { fakeCountryCodeLogMessage(countryCode) }
                when {
                    countryCode.isNullOrEmpty() -> {
                        it.remove(fakeCountryCodeKey)
                    }

                    else -> {
                        it[fakeCountryCodeKey] = countryCode.uppercase()
                    }
                }
            }
            customCountryCode = countryCode?.uppercase()
        }
    }

    internal fun setOverrideTestMode(enabled: Boolean?) {
        CoroutineScope(Dispatchers.IO).launch {
            // Persists only. A stored value reaches overrideTestMode only when
            // initOverrideTestMode runs again.
            dataStore?.edit {
                XMediatorLogger.debug(Category.debuggingSuite) { overrideTestModeLogMessage(enabled) }
                // Maps true to 1 and false to 0, and null removes the key, which is the encoding
                // initOverrideTestMode decodes.
                when (enabled) {
                    null -> it.remove(X3M_OVERRIDE_TEST_MODE_KEY)
                    true -> it[X3M_OVERRIDE_TEST_MODE_KEY] = 1
                    else -> it[X3M_OVERRIDE_TEST_MODE_KEY] = 0
                }
            }
        }
    }

    private fun logInspectorClosed() {
        XMediatorLogger.debug(Category.debuggingSuite) { adInspectorClosedMessage() }
    }

    /**
     * Acts as the body of the proxy's InvocationHandler. Only onAdInspectorClosed triggers the
     * logging callback, and every call returns null, which matches the listener's void method.
     */
    fun onInspectorProxyInvoke(proxy: Any?, method: Method, args: Array<out Any?>?): Any? {
        if (method.name == "onAdInspectorClosed") {
            inspectorClosedCallback().run()
        }

        return null
    }

    /**
     * Each call builds a new Runnable. The same logging is used by the adapter route and by the
     * proxy fallback.
     */
    fun inspectorClosedCallback() = Runnable {
        logInspectorClosed()
    }

    /**
     * Produces text in the style of printStackTrace: the class name and message, then one
     * tab-indented "at" line per frame. Cause chains are not included, so for reflective calls the
     * wrapped exception's frames do not appear.
     */
    private fun formatStackTrace(exception: Exception): String {
        val stackTrace = exception.stackTrace
        val sb = StringBuilder()
        sb.append(exception::class.java.name).append(": ").append(exception.message).append("\n")
        for (element in stackTrace) {
            sb.append("\tat ").append(element).append("\n")
        }
        return sb.toString()
    }
}
