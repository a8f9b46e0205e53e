package com.drabenex.xmediator.core.utils

import com.drabenex.xmediator.core.di.ServiceLocator

/**
 * Features that the configuration from the backend turns on or off ("toggles"); on unless it says,
 * but a per-network one only for the networks that it lists.
 */
object XMediatorToggles {
    private fun isEnabled(name: String) = ServiceLocator.configuration?.toggles?.get(name) as? Boolean ?: true

    val mediationAdapterConfigurationEnabled: Boolean
        get() = isEnabled("mediation_adapter_configuration")

    /** On: a banner asks the viewability service; off: it reads the configuration its load result carries. */
    fun isBannerViewabilityConfigurationEnabled() = isEnabled("banner_viewability_configuration")

    /** The networks whose own banner impression counts whatever the viewability configuration says. */
    fun trackNetworkSdkBannerImpressionEnabled(networkName: String) =
        (ServiceLocator.configuration?.toggles?.get("track_network_sdk_banner_impression") as? List<*>)?.contains(networkName) == true
}
