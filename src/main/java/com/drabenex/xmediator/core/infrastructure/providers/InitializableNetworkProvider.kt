/*
 * Resolves an adapter name to a live MediationNetwork. The injected function gives the class name,
 * the class is built through its no-argument constructor, and its name is registered with the
 * configurator. A user id already known is pushed at once when the toggle allows. Every failure
 * that reaches the catch comes back as AdapterLoadError.Failed rather than thrown.
 */
package com.drabenex.xmediator.core.infrastructure.providers

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.ConfigurableMediationNetwork
import com.drabenex.xmediator.core.domain.mediation.MediationAdapterConfiguration
import com.drabenex.xmediator.core.domain.mediation.MediationAdapterConfigurator
import com.drabenex.xmediator.core.domain.mediation.MediationAdapterProperty
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.XMediatorToggles

/**
 * Makes the network of an adapter name: the configuration names its class, which is instantiated
 * and registered with the configurator, which hands it later user-id changes; it is given the
 * user id that is set already.
 */
internal class InitializableNetworkProvider(
    private val networkClassName: (adapterName: String) -> String?,
    private val mediationAdapterConfigurator: MediationAdapterConfigurator,
    private val userId: () -> String?,
) {
    fun getInitializableNetwork(adapterName: String): Either<AdapterLoadError, MediationNetwork> {
        // A name with no class gives Failed before any reflection is tried.
        val className = networkClassName(adapterName)
            ?: return error(AdapterLoadError.Failed("No network class for adapter $adapterName"))
        return try {
            // A missing class, a missing no-argument constructor, a throwing constructor or a
            // class that is not a MediationNetwork throws here and lands in the catch.
            val network = Class.forName(className).getDeclaredConstructor().newInstance() as MediationNetwork
            // Registration comes after the instance is built, so a class that cannot be made is
            // not registered.
            mediationAdapterConfigurator.addMediationClassname(className)
            val id = userId()
            // A null id, or a toggle the configuration sets to false, skips the update. A network
            // that is not a ConfigurableMediationNetwork is passed over by the as? cast.
            if (id != null && XMediatorToggles.mediationAdapterConfigurationEnabled) {
                (network as? ConfigurableMediationNetwork)?.update(MediationAdapterConfiguration(MediationAdapterProperty.Updated(id)))
            }
            success(network)
        } catch (e: Exception) {
            error(AdapterLoadError.Failed("Cannot create network $className: $e"))
        }
    }
}
