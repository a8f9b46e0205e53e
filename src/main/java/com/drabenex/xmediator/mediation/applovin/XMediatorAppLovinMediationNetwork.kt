/*
 * Builds AppLovin-backed ad adapters for the banner, interstitial, rewarded and app-open formats,
 * and starts or checks the AppLovin SDK for the mediation layer. Each create method first calls
 * AppLovinSdk.prepare with the params and application, then reads the "zone_id" entry and wraps it
 * in a ZoneId for the adapter. The initialize method validates the params, parses them into a
 * MaxNetworkConfig and starts the SDK with it. The isInitialized method repeats the validation and
 * parsing, then asks the SDK whether it is running with that config.
 */
package com.drabenex.xmediator.mediation.applovin

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.appopen.AppOpenAdapter
import com.drabenex.xmediator.core.domain.mediation.ConfigurableMediationNetwork
import com.drabenex.xmediator.core.domain.mediation.MediationAdapterConfiguration
import com.drabenex.xmediator.core.domain.mediation.MediationAdapterProperty
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.MediationNetworkBannerAdapter
import com.drabenex.xmediator.core.domain.mediation.adapters.MediationNetworkInterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.adapters.MediationNetworkRewardedAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.mediation.applovin.internal.AppLovinConstants
import com.drabenex.xmediator.mediation.applovin.internal.AppLovinSdk
import com.drabenex.xmediator.mediation.applovin.internal.BannerAdapter
import com.drabenex.xmediator.mediation.applovin.internal.InterstitialAdapter
import com.drabenex.xmediator.mediation.applovin.internal.RewardedAdapter
import com.drabenex.xmediator.mediation.applovin.internal.ZoneId
import java.lang.ref.WeakReference

class XMediatorAppLovinMediationNetwork : MediationNetwork, ConfigurableMediationNetwork {

    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, MediationNetworkBannerAdapter> {
        // The prepare call runs before the zone check, so it still happens when the zone id is
        // missing and the method returns an error.
        AppLovinSdk.prepare(params, application, networkName = AppLovinConstants.networkName)
        // Only an absent or null "zone_id" leads to InvalidConfiguration. The string is wrapped in
        // ZoneId without further checks, so an empty string still yields an adapter.
        val zoneId = params["zone_id"] as String? ?: return error(AdapterLoadError.InvalidConfiguration)

        // The banner adapter gets only the zone and the requested size. The application and the
        // activity reference are not passed on.
        return success(
            BannerAdapter(
                ZoneId(zoneId),
                bannerSize
            )
        )
    }

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, MediationNetworkInterstitialAdapter> {
        AppLovinSdk.prepare(params, application, networkName = AppLovinConstants.networkName)
        val zoneId = params["zone_id"] as String? ?: return error(AdapterLoadError.InvalidConfiguration)

        // Unlike the banner and rewarded adapters, the interstitial adapter also receives the
        // application. createAppOpenAdapter reuses this result by casting it to
        // InterstitialAdapter.
        return success(
            InterstitialAdapter(
                application,
                ZoneId(zoneId)
            )
        )
    }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, MediationNetworkRewardedAdapter> {
        AppLovinSdk.prepare(params, application, networkName = AppLovinConstants.networkName)
        val zoneId = params["zone_id"] as String? ?: return error(AdapterLoadError.InvalidConfiguration)

        // The rewarded adapter is built from the zone id alone.
        return success(
            RewardedAdapter(
                ZoneId(zoneId)
            )
        )
    }

    // App-open ads are served by an interstitial zone.
    override suspend fun createAppOpenAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, AppOpenAdapter> =
        createInterstitialAdapter(params, application, activityWeakReference).mapSuccess { it as InterstitialAdapter }

    // The user id goes to the AppLovin SDK.
    override fun update(configuration: MediationAdapterConfiguration) {
        (configuration.userId as? MediationAdapterProperty.Updated)?.let { AppLovinSdk.updateUserId(it.value) }
    }

    override suspend fun initialize(
        params: Map<String, Any?>,
        applicationContext: Context,
        activity: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit> {
        // The validation result only gates the flow. On success its value is discarded, and the
        // raw params are parsed below.
        when (val validatedParams = AppLovinSdk.validateParams(params)) {
            is Either.Error -> return error(validatedParams.error)
            is Either.Success -> Unit
        }
        // The mediation_name value is converted with toString, so an absent key becomes the text
        // "null" rather than an error.
        val parsedConfig = MaxNetworkConfig
            .configParser
            .parse(
                params = params,
                mediationName = params["mediation_name"].toString(),
                mediationVersion = "13.5.1.7",
                networkName = AppLovinConstants.networkName
            )
        val maxNetworkConfig = when (parsedConfig) {
            is Either.Error -> return error(parsedConfig.error)
            is Either.Success -> parsedConfig.value
        }
        // The SDK is started only after both validation and parsing succeed. Success is returned
        // as soon as start returns.
        AppLovinSdk.start(applicationContext, maxNetworkConfig)
        return success(Unit)
    }

    override suspend fun isInitialized(
        params: Map<String, Any?>,
        applicationContext: Context,
    ): Either<AdapterLoadError, Unit> {
        // This uses the same validation as initialize, so both entry points reject the same
        // params.
        when (val validatedParams = AppLovinSdk.validateParams(params)) {
            is Either.Error -> return error(validatedParams.error)
            is Either.Success -> Unit
        }
        // Unlike initialize, this path calls prepare before parsing, and passes the application
        // context rather than an Application.
        AppLovinSdk.prepare(params, applicationContext, networkName = AppLovinConstants.networkName)
        val parsedConfig = MaxNetworkConfig
            .configParser
            .parse(
                params = params,
                mediationName = params["mediation_name"].toString(),
                mediationVersion = "13.5.1.7",
                networkName = AppLovinConstants.networkName
            )
        // The SDK check result is returned as it is. A parse error returns before the SDK is
        // consulted.
        return when (parsedConfig) {
            is Either.Error -> error(parsedConfig.error)
            is Either.Success -> AppLovinSdk.checkInitialized(applicationContext, parsedConfig.value)
        }
    }
}
