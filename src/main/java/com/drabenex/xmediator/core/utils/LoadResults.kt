package com.drabenex.xmediator.core.utils

import com.drabenex.xmediator.core.domain.waterfall.entities.result.LoadResult2

/** The configuration's name of the network that filled, as the listeners get it. */
internal val LoadResult2.networkName get() = instance.network

/** The mediation network (the registry's adapter) that the ad came through. */
internal val LoadResult2.mediationKey get() = instance.network

/** The network that served the ad; the networks here serve their own, so it is the mediation network. */
internal val LoadResult2.adNetwork get() = instance.network
