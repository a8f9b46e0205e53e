package com.drabenex.xmediator.core.utils

import com.drabenex.xmediator.core.di.ServiceLocator

/** Features that the configuration from the backend turns on or off ("toggles"); on unless it says. */
object XMediatorToggles {
    private fun isEnabled(name: String) = ServiceLocator.configuration?.toggles?.get(name) as? Boolean ?: true

    val mediationAdapterConfigurationEnabled: Boolean
        get() = isEnabled("mediation_adapter_configuration")
}
