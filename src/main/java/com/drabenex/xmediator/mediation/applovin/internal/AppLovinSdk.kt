/*
 * Process-wide AppLovin state shared by the zone adapters. prepare must run before instance or
 * context is read, because both rest on the lateinit context. A user id set before that is parked
 * until prepare applies it. start only begins SDK initialization and checkInitialized reports it
 * later. awaitAd turns AppLovin's load callback into a suspending Either for every ad load.
 */
package com.drabenex.xmediator.mediation.applovin.internal

import android.content.Context
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinErrorCodes
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.adapters.AdapterListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.applovin.MaxNetworkConfig
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import com.applovin.sdk.AppLovinSdk as AppLovin

/** The adapter's side of the AppLovin SDK: privacy, start, ad loads and display events. */
internal object AppLovinSdk {
    /** The application context, kept by prepare for the adapters that are not given one. */
    lateinit var context: Context
        private set

    /**
     * getInstance is called on each read. Reading this before prepare throws, because context is
     * still unset.
     */
    val instance: AppLovin
        get() = AppLovin.getInstance(context)

    /** A user id that came before the first prepare; prepare hands it to the SDK. */
    private var pendingUserId: String? = null

    /** Keeps the context and applies the consent params to AppLovin's privacy settings. */
    fun prepare(params: Map<String, Any?>, context: Context, networkName: String) {
        // The application context is kept rather than the one passed in, so this object does not
        // hold on to an activity.
        this.context = context.applicationContext
        // Now that instance can be read, the parked id reaches the SDK. Clearing it keeps a later
        // prepare from applying it again.
        pendingUserId?.let { instance.userIdentifier = it }
        pendingUserId = null
        (params["has_user_consent"] as? Boolean)?.let { AppLovinPrivacySettings.setHasUserConsent(it, context) }
        (params["do_not_sell"] as? Boolean)?.let { AppLovinPrivacySettings.setDoNotSell(it, context) }
        XMediatorLogger.debug(Category.mediationAdapter) { "$networkName prepared with $params" }
    }

    /**
     * Only checks that sdk_key is a String. A bad value gives InvalidConfiguration, where
     * ConfigParser would answer Failed.
     */
    fun validateParams(params: Map<String, Any?>): Either<AdapterLoadError, Unit> =
        if (params["sdk_key"] is String) success(Unit) else error(AdapterLoadError.InvalidConfiguration)

    fun start(context: Context, config: MaxNetworkConfig) {
        val configuration = AppLovinSdkInitializationConfiguration.builder(config.sdkKey, context)
            .setMediationProvider(config.mediationName)
            .setPluginVersion(config.mediationVersion)
            .setAdUnitIds(config.zoneIds)
            .build()
        // initialize returns at once and its callback only logs, so callers learn the outcome
        // through checkInitialized.
        AppLovin.getInstance(context).initialize(configuration) {
            XMediatorLogger.info(Category.mediationAdapter) { "AppLovin SDK initialized" }
        }
    }

    /**
     * A started SDK whose key differs from the config's sdkKey still counts as not initialized and
     * gives Failed.
     */
    fun checkInitialized(context: Context, config: MaxNetworkConfig): Either<AdapterLoadError, Unit> =
        AppLovin.getInstance(context).let { sdk ->
            if (sdk.isInitialized && sdk.sdkKey == config.sdkKey) success(Unit)
            else error(AdapterLoadError.Failed("AppLovin SDK is not initialized"))
        }

    fun updateUserId(userId: String?) {
        // Before prepare there is no context to reach the SDK, so the id is parked. A later call,
        // including one with null, replaces the parked id.
        if (this::context.isInitialized) instance.userIdentifier = userId else pendingUserId = userId
    }

    /** Suspends until the request's load listener answers: the ad, or no fill or another error. */
    suspend fun awaitAd(request: (AppLovinAdLoadListener) -> Unit): Either<AdapterLoadError, AppLovinAd> =
        suspendCancellableCoroutine { continuation ->
            request(object : AppLovinAdLoadListener {
                override fun adReceived(ad: AppLovinAd) = continuation.resume(success(ad))

                // Only AppLovin's NO_FILL code becomes NoFill, which the waterfall can fold into
                // an overall NoFill. Any other code becomes Failed with the code in its text.
                override fun failedToReceiveAd(errorCode: Int) = continuation.resume(
                    error(
                        if (errorCode == AppLovinErrorCodes.NO_FILL) AdapterLoadError.NoFill
                        else AdapterLoadError.Failed("AppLovin error $errorCode")
                    )
                )
            })
        }

    /**
     * Loads the next ad of a zone through the shared ad service and suspends until the listener
     * answers.
     */
    suspend fun loadAd(zoneId: ZoneId) = awaitAd { instance.adService.loadNextAdForZoneId(zoneId.value, it) }

    /** A displayed ad is shown and counts as an impression. */
    fun displayListener(listener: AdapterListener?) = object : AppLovinAdDisplayListener {
        override fun adDisplayed(ad: AppLovinAd) {
            // One display event reports both showed and impression, in that order.
            listener?.onShowed()
            listener?.onImpression()
        }

        override fun adHidden(ad: AppLovinAd) {
            listener?.onDismissed()
        }
    }
}
