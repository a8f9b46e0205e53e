package com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.action

import com.drabenex.xmediator.core.infrastructure.repositories.PlacementRepository
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.ViewerEvent
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.repository.EventViewerRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Each placement's latest event, in the order that the configuration lists the placements, so the
 * rows keep their places; placements that it does not name come last.
 */
internal class GetLatestEvents(
    private val eventViewerRepository: EventViewerRepository,
    private val placementRepository: PlacementRepository,
) {
    fun execute(): Flow<List<ViewerEvent>> = eventViewerRepository.placementsLatestEvents.map { events ->
        val placements = placementRepository.getPlacementIds()
        events.sortedBy { placements.indexOf(it.placementId).takeIf { index -> index >= 0 } ?: placements.size }
    }
}
