package com.drabenex.xmediator.core.infrastructure.repositories

import com.drabenex.xmediator.core.domain.configuration.SdkConfiguration

/** The placements that the SDK's configuration names, in its order. */
internal class PlacementRepository(private val configuration: () -> SdkConfiguration?) {
    fun getPlacementIds(): List<String> = configuration()?.placements?.keys?.toList().orEmpty()
}
