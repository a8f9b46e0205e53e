package com.drabenex.xmediator.core.domain.mediation.adapters

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

/** An adapter of any format: it loads one ad from its network, suspending until the network answers. */
interface LoadableAdapter {
    suspend fun load(): Either<AdapterLoadError, Unit>

    fun destroy() {}
}
