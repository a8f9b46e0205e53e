/*
 * Defines the adapter factories a mediation network can offer, one per ad format: banner,
 * interstitial, rewarded, app open and native. Each method defaults to an error result of
 * UnsupportedType, so an implementation overrides only the formats it serves. Callers get an error
 * value for the rest rather than a missing method. All are suspend functions that take the ad
 * parameters map, the Application and a weak reference to the Activity.
 */
package com.drabenex.xmediator.core.domain.mediation

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.domain.appopen.AppOpenAdapter
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.adapters.InitializableNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.native_.NativeAdapter
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import java.lang.ref.WeakReference

/**
 * Base mediation network, all implementations should use this one
 */
interface MediationNetwork : InitializableNetwork {
    /**
     * Banner is the only format that also receives the requested size.
     */
    @Throws
    suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, BannerAdapter> = Either.Error(AdapterLoadError.UnsupportedType)

    /**
     * The weak reference keeps an adapter from holding the Activity alive, so it may already be
     * cleared when read.
     */
    @Throws
    suspend fun createInterstitialAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, InterstitialAdapter> = Either.Error(AdapterLoadError.UnsupportedType)

    @Throws
    suspend fun createRewardedAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter> = Either.Error(AdapterLoadError.UnsupportedType)

    @Throws
    suspend fun createAppOpenAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
    ): Either<AdapterLoadError, AppOpenAdapter> = Either.Error(AdapterLoadError.UnsupportedType)

    @Throws
    suspend fun createNativeAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, NativeAdapter> = Either.Error(AdapterLoadError.UnsupportedType)
}
