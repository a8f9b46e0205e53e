/*
 * Connects the mediation core to the AppLovin MAX SDK. Each create call records the caller's
 * activity, prepares the SDK with the request params, parses them with AdRequestParser and wraps
 * the result in an adapter for that ad format, or returns the parse error. Initialization parses
 * the network config, validates the params, sets AdapterFlags from whether certain keys are
 * present and then sets up the SDK. The companion holds the last activity reference. Every create
 * call and every successful initialization overwrite it, and context resolution and user id
 * updates read it.
 */
package com.drabenex.xmediator.mediation.applovin

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.ConfigurableMediationNetwork
import com.drabenex.xmediator.core.domain.mediation.MediationAdapterConfiguration
import com.drabenex.xmediator.core.domain.mediation.MediationAdapterProperty
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.mediation.applovin.internal.AdRequestParser
import com.drabenex.xmediator.mediation.applovin.internal.AdapterFlags
import com.drabenex.xmediator.mediation.applovin.internal.AdapterRequestParams
import com.drabenex.xmediator.mediation.applovin.internal.AdapterSettings
import com.drabenex.xmediator.mediation.applovin.internal.AppLovinConstants
import com.drabenex.xmediator.mediation.applovin.internal.AppLovinSdk
import com.drabenex.xmediator.mediation.applovin.internal.AppOpenAdapterParams
import com.drabenex.xmediator.mediation.applovin.internal.AppOpenAdapterWrapper
import com.drabenex.xmediator.mediation.applovin.internal.BannerAdapterParams
import com.drabenex.xmediator.mediation.applovin.internal.BannerAdapterWrapper
import com.drabenex.xmediator.mediation.applovin.internal.InterstitialAdapterParams
import com.drabenex.xmediator.mediation.applovin.internal.InterstitialAdapterWrapper
import com.drabenex.xmediator.mediation.applovin.internal.MaxNativeAdapter
import com.drabenex.xmediator.mediation.applovin.internal.RewardedAdapterParams
import com.drabenex.xmediator.mediation.applovin.internal.RewardedAdapterWrapper
import com.drabenex.xmediator.mediation.applovin.max.aps.MaxMediationAPS
import java.lang.ref.WeakReference

/**
 * Implements ad creation for MediationNetwork and runtime updates for
 * ConfigurableMediationNetwork. The class has no fields of its own, so its state lives in the
 * companion and in objects such as AdapterFlags.
 */
class XMediatorMaxPostbidMediationNetwork : ConfigurableMediationNetwork, MediationNetwork {

    /**
     * Companion members exist once per process, so the activity reference written for one request
     * is what the next resolution or user id update sees, whichever instance reads it.
     */
    companion object {
        /** Last known activity, used as context when it is still available. */
        var activityReference: WeakReference<Activity>? = null

        /** Adapter name passed to the SDK and to the created adapters. */
        val adapterName: String = AppLovinConstants.ADAPTER_NAME

        /**
         * Returns the current activity if it is still alive, otherwise the given context.
         */
        fun resolveActivityContext(
            applicationContext: Context,
        ): Context = activityReference?.get() ?: applicationContext

        /**
         * Pops the APS response stored for this request's APS id and returns it
         * as a bid response map, or an empty map if there is none.
         */
        fun AdapterRequestParams.buildBidResponseMap(): Map<String, Any?> {
            // A request without an APS id gets no bid response, so the adapter is built with an
            // empty map instead of failing.
            val cacheKey = apsId ?: return emptyMap()
            // The lookup goes through the APS cache, keyed by the APS id; when it yields null the
            // result is again an empty map.
            val response = MaxMediationAPS.popResponseFor(cacheKey) ?: return emptyMap()
            // The pair becomes a one-entry map with its first element as key and its second as
            // value, so a pair (k, v) yields {k=v}.
            return mapOf(response.first to response.second)
        }
    }

    // ── MediationNetwork ──────────────────────────────────────────────────

    override suspend fun createAppOpenAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>?,
    ): Either<AdapterError, AppOpenAdapter?> {
        // Overwrites the shared reference even with null, so later resolution falls back to the
        // application when the caller passes no activity.
        activityReference = activityWeakReference
        // Prefers the live activity; if the weak reference is null or already cleared, the
        // application is used.
        val effectiveContext = resolveActivityContext(application)
        // The SDK is prepared before the params are parsed, so this also runs for requests that
        // then fail parsing.
        AppLovinSdk.prepare(params, effectiveContext, adapterName)

        // A parse failure passes through unchanged as the error side. On success the wrapper is
        // gated by the app open flag from MaxNetworkConfig and carries any APS bid response.
        return AdRequestParser.parse(params).foldSuspend(
            { error -> error(error) },
            { adRequestParams ->
                success(
                    AppOpenAdapterWrapper(
                        AppOpenAdapterParams(
                            adUnitId = adRequestParams.adUnitId,
                            adapterName = adapterName,
                            bidResponseMap = adRequestParams.buildBidResponseMap(),
                            appOpenEnabled = MaxNetworkConfig.isAppOpenEnabled,
                            extras = adRequestParams.extras,
                        ),
                    ),
                )
            },
        )
    }

    /**
     * Unlike the fullscreen formats, the banner also forwards placement id, requested size and the
     * adaptive and collapsible settings. It gets the application itself as mediation context, not
     * the resolved activity.
     */
    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>?,
    ): Either<AdapterError, BannerAdapter?> {
        // Must come before resolution so that the context below reflects this request's activity.
        activityReference = activityWeakReference

        val effectiveContext = resolveActivityContext(application)
        AppLovinSdk.prepare(params, effectiveContext, adapterName)

        // The bid response map is built only inside the success branch, so no APS response is
        // looked up for a request whose params fail to parse.
        return AdRequestParser.parse(params).foldSuspend(
            { error -> error(error) },
            { adRequestParams ->
                success(
                    BannerAdapterWrapper(
                        BannerAdapterParams(
                            adUnitId = adRequestParams.adUnitId,
                            placementId = adRequestParams.placementId,
                            bannerSize = bannerSize,
                            adapterName = adapterName,
                            bidResponseMap = adRequestParams.buildBidResponseMap(),
                            isAdaptive = adRequestParams.isAdaptive,
                            isCollapsible = adRequestParams.isCollapsible,
                            bannerEnabled = MaxNetworkConfig.isBannerEnabled,
                            mediationContext = application,
                            extras = adRequestParams.extras,
                        ),
                    ),
                )
            },
        )
    }

    /**
     * Follows the app open flow, with the same prepare-then-parse order, but is gated by the
     * interstitial flag from MaxNetworkConfig.
     */
    override suspend fun createInterstitialAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>?,
    ): Either<AdapterError, InterstitialAdapter?> {
        activityReference = activityWeakReference
        val effectiveContext = resolveActivityContext(application)
        AppLovinSdk.prepare(params, effectiveContext, adapterName)

        // On this path the result is either the parser's error or a non-null wrapper; a null
        // adapter is never returned.
        return AdRequestParser.parse(params).foldSuspend(
            { error -> error(error) },
            { adRequestParams ->
                success(
                    InterstitialAdapterWrapper(
                        InterstitialAdapterParams(
                            adUnitId = adRequestParams.adUnitId,
                            adapterName = adapterName,
                            bidResponseMap = adRequestParams.buildBidResponseMap(),
                            interstitialEnabled = MaxNetworkConfig.isInterstitialEnabled,
                            extras = adRequestParams.extras,
                        ),
                    ),
                )
            },
        )
    }

    /**
     * The native adapter builds no bid response map, so no APS response is looked up. It takes its
     * values directly instead of through a params object.
     */
    override suspend fun createNativeAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>?,
    ): Either<AdapterError, NativeAdapter?> {
        activityReference = activityWeakReference

        val effectiveContext = resolveActivityContext(application)
        AppLovinSdk.prepare(params, effectiveContext, adapterName)

        // resolveActivityContext is called again inside the success branch instead of reusing
        // effectiveContext. Both read the reference written above, so they differ only if the
        // activity is collected in between.
        return AdRequestParser.parse(params).foldSuspend(
            { error -> error(error) },
            { adRequestParams ->
                success(
                    MaxNativeAdapter(
                        adUnitId = adRequestParams.adUnitId,
                        activityContext = resolveActivityContext(application),
                        adapterName = adapterName,
                        nativeEnabled = MaxNetworkConfig.isNativeEnabled,
                        extras = adRequestParams.extras,
                    ),
                )
            },
        )
    }

    /**
     * Rewarded follows the same flow, gated by the rewarded flag from MaxNetworkConfig.
     */
    override suspend fun createRewardedAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>?,
    ): Either<AdapterError, RewardedAdapter?> {
        activityReference = activityWeakReference
        val effectiveContext = resolveActivityContext(application)
        AppLovinSdk.prepare(params, effectiveContext, adapterName)

        return AdRequestParser.parse(params).foldSuspend(
            { error -> error(error) },
            { adRequestParams ->
                success(
                    RewardedAdapterWrapper(
                        RewardedAdapterParams(
                            adUnitId = adRequestParams.adUnitId,
                            adapterName = adapterName,
                            bidResponseMap = adRequestParams.buildBidResponseMap(),
                            rewardedEnabled = MaxNetworkConfig.isRewardedEnabled,
                            extras = adRequestParams.extras,
                        ),
                    ),
                )
            },
        )
    }

    /**
     * The config is parsed once and applied to AdapterSettings before validation, so settings are
     * applied even when validation then fails. A validation error returns first; only after
     * validation does a parse error surface or the SDK get set up. The stored activity is replaced
     * only when validation succeeds.
     */
    private suspend fun initializeAdapter(
        params: Map<String, Any?>,
        applicationContext: Context,
        activity: WeakReference<Activity>?,
    ): Either<AdapterError, Unit> {
        // Parse the config params first; a parse error is only reported after validation
        val parseResult = MaxNetworkConfig.configParser.parse(params)

        // The Either produced by this fold is not used; the fold only runs applyConfig when
        // parsing succeeds.
        parseResult.fold(
            onError = { error(it) },
            onSuccess = { config ->
                // Apply the parsed config to AdapterSettings
                AdapterSettings.applyConfig(applicationContext, config)
                success(Unit)
            },
        )
        // Then validate the params
        return AppLovinSdk.validate(params)
            .foldSuspend(
                onError = { error(it) },
                onSuccess = {

                    activityReference = activity

                    // Feature flags read from the params
                    AdapterFlags.isCreativeJsonEnabled = params.containsKey("adapter_max_creative_json")
                    AdapterFlags.isLogHtmlEnabled = !params.containsKey("adapter_max_log_html_disabled")
                    AdapterFlags.isLogJsonEnabled = !params.containsKey("adapter_max_log_json_disabled")
                    AdapterFlags.isSchedulePollEnabled = params.containsKey("adapter_max_schedule_poll_enabled")
                    AdapterFlags.isSkipDuplicateInjectEnabled = !params.containsKey("adapter_max_skip_duplicate_inject_disabled")

                    // Set up the SDK with the parsed config
                    parseResult
                        .foldSuspend(
                            onError = { error(it) },
                            onSuccess = { config ->
                                val effectiveContext = resolveActivityContext(applicationContext)
                                AppLovinSdk.setup(effectiveContext, config)
                                success(Unit)
                            },
                        )
                },
            )
    }

    /**
     * Public entry point that delegates to initializeAdapter and returns Unit on success or the
     * first error it meets.
     */
    override suspend fun initialize(
        params: Map<String, Any?>,
        applicationContext: Context,
        activity: WeakReference<Activity>?,
    ): Either<AdapterError, Unit> = initializeAdapter(params, applicationContext, activity)

    /**
     * Validates the params, resets AdapterFlags, prepares the SDK, then parses the config and asks
     * the SDK whether it is initialized, using the application context. Unlike initialize, it
     * leaves the stored activity reference alone. Flags depend only on whether a key is present,
     * not on its value: a map holding adapter_max_log_html_disabled mapped to false still turns
     * HTML logging off.
     */
    override suspend fun isInitialized(
        params: Map<String, Any?>,
        applicationContext: Context,
    ): Either<AdapterError, Boolean> =
        AppLovinSdk.validate(params)
            .foldSuspend(
                onError = { error(it) },
                onSuccess = {

                    // Feature flags read from the params
                    AdapterFlags.isCreativeJsonEnabled = params.containsKey("adapter_max_creative_json")
                    AdapterFlags.isLogHtmlEnabled = !params.containsKey("adapter_max_log_html_disabled")
                    AdapterFlags.isLogJsonEnabled = !params.containsKey("adapter_max_log_json_disabled")
                    AdapterFlags.isSchedulePollEnabled = params.containsKey("adapter_max_schedule_poll_enabled")
                    AdapterFlags.isSkipDuplicateInjectEnabled = !params.containsKey("adapter_max_skip_duplicate_inject_disabled")

                    val effectiveContext = resolveActivityContext(applicationContext)
                    AppLovinSdk.prepare(params, effectiveContext, adapterName)
                    MaxNetworkConfig.configParser.parse(params).foldSuspend(
                        onError = { error -> error(error) },
                        onSuccess = { config ->
                            AppLovinSdk.checkInitialized(applicationContext, config)
                        },
                    )
                },
            )

    // ── ConfigurableMediationNetwork ──────────────────────────────────────
    override fun update(configuration: MediationAdapterConfiguration) {
        // Only an Updated user id property acts; any other state makes no SDK call.
        when (val prop = configuration.userId) {
            is MediationAdapterProperty.Updated -> {
                val userIdToSet = prop.value
                // An Updated value that is null or empty is ignored, and no SDK call is made.
                if (userIdToSet.isNullOrEmpty()) return
                // Needs a live activity from the last create or initialize call. If none was
                // recorded or it has been collected, the update is dropped without any error.
                val activity = activityReference?.get() ?: return
                AppLovinSdk.updateUserId(activity, userIdToSet)
            }
            else -> Unit
        }
    }
}
