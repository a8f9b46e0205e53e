/*
 * Walks a placement's waterfall in order and returns the first instance whose adapter loads,
 * paired with that instance as a LoadedAd. For each instance the Either steps run in turn: the
 * registry gives the wrapper, the wrapper initializes, the AdProvider makes the adapter, and the
 * adapter loads. The first error stops that instance and is collected.
 */
package com.drabenex.xmediator.core.domain.waterfall

import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.di.ServiceLocator
import com.drabenex.xmediator.core.domain.adprovider.adrepository.entities.AdProvider
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.flatMap
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.AdapterRequest
import com.drabenex.xmediator.core.domain.mediation.MediationNetworkRegistry
import com.drabenex.xmediator.core.domain.mediation.adapters.LoadableAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoadResult
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.networkName

/** A loaded ad: its adapter and its result, which the listeners get as a LoadResult. */
internal class LoadedAd<out A>(val adapter: A, val result: WaterfallLoadResult) {
    /**
     * Listeners get only the filled instance's configured network name.
     */
    val loadResult get() = LoadResult(result.networkName)
}

/**
 * Loads a placement's ad by walking its waterfall from the configuration: each instance's network
 * is initialized once, gives the format's adapter, and the first adapter that fills wins.
 */
internal class WaterfallLoader(private val registry: MediationNetworkRegistry) {

    suspend fun <A : LoadableAdapter> load(
        placementId: String,
        adProvider: AdProvider<A>,
        bannerSize: BannerSize? = null,
    ): Either<LoadError, LoadedAd<A>> {
        // Without a configuration or with an unknown placement no instance is tried, and the
        // answer is RequestFailed rather than NoFill.
        val configuration = ServiceLocator.configuration ?: return error(LoadError.RequestFailed("SDK not initialized"))
        val waterfall = configuration.placements[placementId]
            ?: return error(LoadError.RequestFailed("Unknown placement $placementId"))
        // Consent is added last with Map plus, so on a key clash the consent value replaces the
        // network's or the instance's value.
        val consent = ServiceLocator.consentInformation.toParams()
        val application = ServiceLocator.application
        val activity = ServiceLocator.activity
        // map is eager, but the non-local return in the when below leaves load at the first
        // success, so later instances are never initialized or loaded.
        val errors = waterfall.map { instance ->
            val result = registry.getOrLoadWrapper(instance.network).flatMap { wrapper ->
                val networkParams = configuration.networks[instance.network]?.params.orEmpty()
                wrapper.initialize(networkParams + consent, application, activity).flatMap {
                    adProvider(wrapper, AdapterRequest(instance.params + consent, application, activity, bannerSize))
                }
            }.flatMap { adapter -> adapter.load().mapSuccess { adapter } }
            XMediatorLogger.debug(Category.waterfall) { "$placementId: ${instance.network} ${instance.params} -> $result" }
            when (result) {
                is Either.Success -> return success(LoadedAd(result.value, WaterfallLoadResult(placementId, instance)))
                is Either.Error -> result.error
            }
        }
        // all is true on an empty list, so an empty waterfall reports NoFill. Any other error
        // among the no-fills makes the result RequestFailed. For example, [NoFill,
        // InvalidConfiguration] gives RequestFailed with both names joined by a comma.
        return error(if (errors.all { it == AdapterLoadError.NoFill }) LoadError.NoFill else LoadError.RequestFailed(errors.joinToString()))
    }
}
