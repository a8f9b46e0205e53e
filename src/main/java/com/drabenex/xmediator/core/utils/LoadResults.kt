package com.drabenex.xmediator.core.utils

import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoadResult

/** The configuration's name of the network that filled, as the listeners get it. */
internal val WaterfallLoadResult.networkName get() = instance.network

/** The mediation network (the registry's adapter) that the ad came through. */
internal val WaterfallLoadResult.mediationKey get() = instance.network

/** The network that served the ad; the networks here serve their own, so it is the mediation network. */
internal val WaterfallLoadResult.adNetwork get() = instance.network
