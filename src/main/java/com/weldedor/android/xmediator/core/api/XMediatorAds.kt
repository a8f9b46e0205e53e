/*
 * Initialization first stores the application and activity in ServiceLocator and applies the
 * consent and user properties from InitSettings. It then launches a coroutine on ServiceLocator's
 * scope that reads the backend URL from the manifest, builds the init settings, posts them and
 * parses the answer into the SDK configuration. Any exception in that coroutine becomes an
 * InitResult.Error carrying the exception's text, and the callback gets the result either way. The
 * ad collections are built once, with the object, so every call answers the same instances.
 */
package com.weldedor.android.xmediator.core.api

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import com.drabenex.xmediator.core.api.EventTracker
import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.InitSettings
import com.drabenex.xmediator.core.api.entities.UserProperties
import com.drabenex.xmediator.core.di.ServiceLocator
import com.drabenex.xmediator.core.domain.configuration.SdkConfiguration
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.initialization.settings.InitializationSettingsFactory
import com.drabenex.xmediator.core.domain.waterfall.entities.request.DeviceProvider
import com.drabenex.xmediator.core.infrastructure.network.BackendClient
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.logging.service.LogcatLoggerService
import com.weldedor.android.xmediator.core.debuggingsuite.debug.DeveloperSettingsHelper
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.presentation.EventViewerActivity
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch

/** The SDK's entry point: initialization, privacy and user settings, event tracking. */
object XMediatorAds {

    /**
     * Sends the settings with the app key to the SDK's backend (the manifest's meta-data
     * com.drabenex.xmediator.backend_url), keeps the configuration it answers and calls back on
     * the main thread.
     */
    @JvmStatic
    @JvmOverloads
    fun startWith(
        activity: Activity,
        appKey: String,
        initSettings: InitSettings = InitSettings(),
        initCallback: (InitResult) -> Unit = {},
    ) {
        val application = activity.application
        ServiceLocator.application = application
        // A weak reference keeps the SDK from holding the activity alive after it is destroyed.
        ServiceLocator.activity = WeakReference(activity)
        initSettings.consentInformation?.let(::setConsentInformation)
        // These user properties are set before the coroutine starts, so they are in place when the
        // settings factory reads userPropertiesService.
        initSettings.userProperties?.let(::setUserProperties)
        ServiceLocator.scope.launch {
            val result = try {
                // A missing meta-data key throws here and ends as an InitResult.Error, like any
                // other failure.
                val backendUrl = application.packageManager
                    .getApplicationInfo(application.packageName, PackageManager.GET_META_DATA)
                    .metaData?.getString(BackendClient.BASE_URL_KEY)
                    ?: throw IllegalStateException("No ${BackendClient.BASE_URL_KEY} meta-data in the manifest")
                val backend = BackendClient(backendUrl, appKey)
                // The debugging suite's settings; its test-mode override wins over the app's.
                DeveloperSettingsHelper.setDataStore(ServiceLocator.dataStore)
                DeveloperSettingsHelper.initOverrideTestMode(ServiceLocator.dataStore)
                val settings = InitializationSettingsFactory(
                    DeveloperSettingsHelper.overrideTestMode ?: initSettings.test,
                    initSettings.verbose,
                    AppDetails.from(application),
                    DeviceProvider(),
                    ServiceLocator.userPropertiesService,
                ).create()
                // The backend and configuration are stored only after the post and the parse
                // succeed, so a failed initialization leaves ServiceLocator's earlier values
                // unchanged.
                val configuration = SdkConfiguration.parse(backend.post("init", settings.toJson()))
                ServiceLocator.backend = backend
                ServiceLocator.configuration = configuration
                // ViewerEventMapper counts event times from this timestamp.
                ServiceLocator.coreDataRepository.initializedAt = System.currentTimeMillis()
                // The logcat logger is installed only when initialization succeeds.
                XMediatorLogger.initialize(LogcatLoggerService())
                InitResult.Success
            } catch (e: Exception) {
                InitResult.Error(e.toString())
            }
            // This runs for both outcomes, and the callback comes after it.
            XMediatorLogger.info(Category.init) { "Initialization finished: $result" }
            initCallback(result)
        }
    }

    @JvmStatic
    fun isInitialized() = ServiceLocator.isInitialized()

    @JvmStatic
    fun getConsentInformation() = ServiceLocator.consentInformation

    /** Applies to the ads loaded from now on. */
    @JvmStatic
    fun setConsentInformation(consentInformation: ConsentInformation) {
        ServiceLocator.consentInformation = consentInformation
    }

    @JvmStatic
    fun getUserProperties() = ServiceLocator.userPropertiesService.getUserProperties()

    @JvmStatic
    fun setUserProperties(userProperties: UserProperties) =
        ServiceLocator.userPropertiesService.setUserProperties(userProperties)

    @JvmStatic
    val eventTracker: EventTracker
        get() = ServiceLocator.eventTracker

    @JvmStatic
    val interstitial = InterstitialAds()

    /**
     * The property is private and read through getRewarded, so Java callers use
     * XMediatorAds.getRewarded().
     */
    private val rewarded = RewardedAds()

    @JvmStatic
    fun getRewarded() = rewarded

    @JvmStatic
    val appOpen = AppOpenAds()

    private val banner = BannerAds()

    @JvmStatic
    fun getBanner() = banner

    /** Opens the debugging suite: its Event Viewer screen. */
    @JvmStatic
    fun openDebuggingSuite(context: Context) = EventViewerActivity.launch(context, false)
}
