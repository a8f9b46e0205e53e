package com.drabenex.xmediator.core.domain.waterfall.entities.result

import com.drabenex.xmediator.core.domain.configuration.SdkConfiguration

/** What a placement's (ad unit's) waterfall loaded, as the SDK keeps it: the instance that filled. */
internal class WaterfallLoadResult(val adUnitId: String, val instance: SdkConfiguration.WaterfallInstance) {
    /** The instance's banner viewability configuration from the backend, when it has one. */
    val viewabilityConfiguration get() = instance.viewabilityConfiguration
}
