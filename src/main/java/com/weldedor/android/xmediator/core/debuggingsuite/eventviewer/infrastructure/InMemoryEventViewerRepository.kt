/*
 * Keeps every event in one StateFlow list that each save replaces with a longer copy, so
 * collectors of either derived flow get a new list on every save.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.infrastructure

import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.ViewerEvent
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.repository.EventViewerRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/** The ad events of this process, in the order they came. */
internal class InMemoryEventViewerRepository : EventViewerRepository {
    private val events = MutableStateFlow<List<ViewerEvent>>(emptyList())

    /**
     * groupBy keeps the order in which placements first appear, and last() takes each group's
     * newest event because events are appended in arrival order.
     */
    override val placementsLatestEvents: Flow<List<ViewerEvent>> =
        events.map { all -> all.groupBy { it.placementId }.values.map { it.last() } }

    override fun getPlacementDetails(placementId: String): Flow<List<ViewerEvent>> =
        events.map { all -> all.filter { it.placementId == placementId } }

    override fun saveEvent(event: ViewerEvent) = events.update { it + event }
}
