package com.drabenex.xmediator.core.domain.mediation

/** A network that takes configuration changes (the user id) from MediationAdapterConfigurator. */
interface ConfigurableMediationNetwork {
    fun update(configuration: MediationAdapterConfiguration)
}
