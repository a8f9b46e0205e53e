package com.drabenex.xmediator.core.api

import com.drabenex.xmediator.core.domain.banner.ViewabilityConfiguration
import com.drabenex.xmediator.core.domain.waterfall.entities.result.LoadResult2
import com.drabenex.xmediator.core.infrastructure.repositories.ViewabilityConfigurationService
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.adNetwork
import com.drabenex.xmediator.core.utils.mediationKey
import com.drabenex.xmediator.core.utils.networkName
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

private fun viewabilityConfigurationMessage(configuration: ViewabilityConfiguration) =
    "ViewabilityConfiguration from service $configuration"

private fun loadResultViewabilityMessage(loadResult: LoadResult2) =
    "ViewabilityConfiguration from LoadResult ${loadResult.viewabilityConfiguration}"

// Decides whether the banner impression is taken from the network SDK callback.
internal fun LoadResult2.useNetworkCallback(
    viewabilityConfigurationService: ViewabilityConfigurationService
) =
    XMediatorToggles.isBannerViewabilityConfigurationEnabled()
        .let { configurationEnabled ->
            if (configurationEnabled) {
                val viewabilityConfiguration = viewabilityConfigurationService.getConfiguration(
                    adUnitId = adUnitId,
                    mediationKey = mediationKey,
                    adNetwork = adNetwork,
                )
                XMediatorLogger.debug(Category.banner) {
                    viewabilityConfigurationMessage(viewabilityConfiguration)
                }
                // With the toggle on, the service's configuration for this ad unit, mediation key
                // and network decides. Even when it says not to track, the per-network toggle can
                // still turn network-callback impressions on.
                viewabilityConfiguration.trackImpressions ||
                        XMediatorToggles.trackNetworkSdkBannerImpressionEnabled(networkName)
            } else {
                XMediatorLogger.debug(Category.banner) { loadResultViewabilityMessage(this) }
                // With the toggle off, the configuration carried on the LoadResult is used
                // instead. A missing configuration counts as false, so only the per-network toggle
                // can enable tracking.
                viewabilityConfiguration?.trackImpressions == true ||
                        XMediatorToggles.trackNetworkSdkBannerImpressionEnabled(networkName)
            }
        }
