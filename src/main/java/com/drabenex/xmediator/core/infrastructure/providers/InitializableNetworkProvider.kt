package com.drabenex.xmediator.core.infrastructure.providers

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.MediationAdapterConfigurator
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

/**
 * Makes the network of an adapter name: the configuration names its class, which is instantiated
 * and registered with the configurator.
 */
internal class InitializableNetworkProvider(
    private val networkClassName: (adapterName: String) -> String?,
    private val mediationAdapterConfigurator: MediationAdapterConfigurator,
) {
    fun getInitializableWrapper(adapterName: String): Either<AdapterLoadError, MediationNetwork> {
        val className = networkClassName(adapterName)
            ?: return error(AdapterLoadError.Failed("No network class for adapter $adapterName"))
        return try {
            val network = Class.forName(className).getDeclaredConstructor().newInstance() as MediationNetwork
            mediationAdapterConfigurator.addMediationClassname(className)
            success(network)
        } catch (e: Exception) {
            error(AdapterLoadError.Failed("Cannot create network $className: $e"))
        }
    }
}
