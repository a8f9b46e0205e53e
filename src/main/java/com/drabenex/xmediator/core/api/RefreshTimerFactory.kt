/*
 * Single-method factory, so a lambda can decide how a RefreshTimer is built for a coroutine
 * context and visibility flow.
 */
package com.drabenex.xmediator.core.api

import com.drabenex.xmediator.core.domain.banner.RefreshTimer
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.StateFlow

fun interface RefreshTimerFactory {

    fun create(coroutineContext: CoroutineContext, taskName: String, uuid: String, viewVisibilityStateFlow: StateFlow<*>): RefreshTimer
}
