/*
 * Maps the flow from GetLatestEvents into rows and holds the newest list as a StateFlow. Sharing
 * starts eagerly on the scope, so collection begins at construction and the value is empty until
 * the first list arrives.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.presentation

import com.drabenex.xmediator.core.utils.DispatcherProvider
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.action.GetLatestEvents
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.presentation.detail.ViewerEventMapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** The Event Viewer's state: each placement's latest event, kept up to date until [onCleared]. */
internal class EventViewerViewModel(
    getLatestEvents: GetLatestEvents,
    eventToUIMapper: ViewerEventMapper,
    private val scope: CoroutineScope = CoroutineScope(DispatcherProvider().main.value),
) {
    val latestEvents: StateFlow<List<ViewerEventUI>> = getLatestEvents.execute()
        .map { events -> events.map(eventToUIMapper::map) }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * Cancelling the scope stops collection, and latestEvents then keeps its last value.
     */
    fun onCleared() = scope.cancel()
}
