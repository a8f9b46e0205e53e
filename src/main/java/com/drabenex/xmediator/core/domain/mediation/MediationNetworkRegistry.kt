/*
 * Caches one MediationNetworkWrapper per adapter name, creating it on the first request from the
 * network provider and the five format factories. A mutex serialises every lookup, so concurrent
 * callers for the same name share a single wrapper.
 */
package com.drabenex.xmediator.core.domain.mediation

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.infrastructure.providers.InitializableNetworkProvider
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class MediationNetworkRegistry(
    private val initializableNetworkProvider: InitializableNetworkProvider,
    private val mediationNetworkWrapperFactory: MediationNetworkWrapperFactory
) {

    private val mutex = Mutex()

    /**
     * Only successful wrappers are stored, so a failed load is attempted again on the next request
     * for that name.
     */
    private val networks = hashMapOf<String, MediationNetworkWrapper>()

    suspend fun getOrLoadWrapper(adapterName: String): Either<AdapterLoadError, MediationNetworkWrapper> {
        // Creation runs inside the lock, so a slow provider lookup delays requests for every
        // adapter name.
        mutex.withLock {
            return if (networks.containsKey(adapterName)) {
                networks[adapterName]!!.success()
            } else {
                createWrapper(adapterName)
                    .onSuccess { networks[adapterName] = it }
            }
        }
    }

    private fun createWrapper(
        adapterName: String
    ): Either<AdapterLoadError, MediationNetworkWrapper> {
        // Errors from the provider pass through unchanged; only a found network is wrapped.
        return initializableNetworkProvider.getInitializableNetwork(
            adapterName
        ).mapSuccess { network ->
            MediationNetworkWrapper(
                network,
                mediationNetworkWrapperFactory.bannerFactory,
                mediationNetworkWrapperFactory.interstitialFactory,
                mediationNetworkWrapperFactory.rewardedFactory,
                mediationNetworkWrapperFactory.appOpenFactory,
                mediationNetworkWrapperFactory.nativeFactory
            )
        }
    }
}
