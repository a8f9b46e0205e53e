/*
 * Creates RefreshTimers that are driven by a flow that is true only while the app is in the
 * foreground and the ad view's state is Shown. The two flows are combined, so the condition is
 * recomputed whenever either one emits. The view flow is typed StateFlow<*>, and a value that is
 * not AdState.Shown keeps the condition false.
 */
package com.drabenex.xmediator.core.api

import com.drabenex.xmediator.core.domain.banner.AdState
import com.drabenex.xmediator.core.domain.banner.AppVisibility
import com.drabenex.xmediator.core.domain.banner.AppVisibilityState
import com.drabenex.xmediator.core.domain.banner.RefreshTimer
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlin.coroutines.CoroutineContext

internal class DefaultRefreshTimerFactory(
    private val appVisibilityState: AppVisibilityState = AppVisibilityState(),
) : RefreshTimerFactory {
    override fun create(
        coroutineContext: CoroutineContext, taskName: String, uuid: String,
        viewVisibilityStateFlow: StateFlow<*>
    ) = RefreshTimer(
        coroutineContext,
        taskName,
        uuid,
        appVisibilityState.appVisibility.combine(viewVisibilityStateFlow) { appState, adState ->
            appState == AppVisibility.Foreground && adState == AdState.Shown
        }
    )
}
