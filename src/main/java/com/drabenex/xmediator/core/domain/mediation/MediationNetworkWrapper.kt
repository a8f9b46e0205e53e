/*
 * Wraps one MediationNetwork: initialize runs one attempt at a time under a mutex and remembers a
 * success, and each create method passes the network and request to that format's factory. A
 * success is kept only in memory; a failure leaves initialized false, so the next call tries
 * again.
 */
package com.drabenex.xmediator.core.domain.mediation

import android.app.Activity
import android.content.Context
import com.drabenex.xmediator.core.domain.appopen.AppOpenAdapter
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.native_.NativeAdapter
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import java.lang.ref.WeakReference
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** One network of the registry: initialized once, then it makes each format's adapters. */
internal class MediationNetworkWrapper(
    val network: MediationNetwork,
    private val bannerFactory: AdapterFactory<BannerAdapter>,
    private val interstitialFactory: AdapterFactory<InterstitialAdapter>,
    private val rewardedFactory: AdapterFactory<RewardedAdapter>,
    private val appOpenFactory: AdapterFactory<AppOpenAdapter>,
    private val nativeFactory: AdapterFactory<NativeAdapter>,
) {
    /**
     * Serializes concurrent initialize calls: a second caller waits for the first and then finds
     * initialized already set.
     */
    private val mutex = Mutex()
    /**
     * Read and written only while the mutex is held.
     */
    private var initialized = false

    /** A failed initialization is tried again at the next call. */
    suspend fun initialize(
        params: Map<String, Any>,
        context: Context,
        activity: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit> = mutex.withLock {
        // Asks the network first whether it is already initialized and calls initialize only when
        // that check fails; a success from either path sets initialized.
        if (initialized) success(Unit)
        else network.isInitialized(params, context)
            .let { if (it is Either.Success) it else network.initialize(params, context, activity) }
            .onSuccess { initialized = true }
    }

    /**
     * The create methods do not call initialize or check initialized; they go straight to the
     * factory.
     */
    suspend fun createBannerAdapter(request: AdapterRequest) = bannerFactory(network, request)

    suspend fun createInterstitialAdapter(request: AdapterRequest) = interstitialFactory(network, request)

    suspend fun createRewardedAdapter(request: AdapterRequest) = rewardedFactory(network, request)

    suspend fun createAppOpenAdapter(request: AdapterRequest) = appOpenFactory(network, request)

    suspend fun createNativeAdapter(request: AdapterRequest) = nativeFactory(network, request)
}
