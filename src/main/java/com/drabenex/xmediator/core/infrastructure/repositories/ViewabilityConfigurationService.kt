package com.drabenex.xmediator.core.infrastructure.repositories

import com.drabenex.xmediator.core.domain.banner.ViewabilityConfiguration
import com.drabenex.xmediator.core.domain.configuration.SdkConfiguration

/**
 * The banners' viewability configurations that the backend's configuration gives by ad unit,
 * mediation key and ad network; without one, the SDK counts the impression itself.
 */
internal class ViewabilityConfigurationService(private val configuration: () -> SdkConfiguration?) {
    fun getConfiguration(adUnitId: String, mediationKey: String, adNetwork: String) =
        configuration()?.viewability?.get(Triple(adUnitId, mediationKey, adNetwork)) ?: ViewabilityConfiguration(false)
}
