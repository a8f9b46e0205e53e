/*
 * Declares the event store contract: a stream of the latest events across placements, a stream of
 * events for one placement, and a way to save one event.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.repository

import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.ViewerEvent

import kotlinx.coroutines.flow.Flow

internal interface EventViewerRepository {
    val placementsLatestEvents: Flow<List<ViewerEvent>>

    /**
     * Returns a [Flow] of events from the repository.
     */
    fun getPlacementDetails(placementId: String): Flow<List<ViewerEvent>>

    fun saveEvent(event: ViewerEvent)
}
