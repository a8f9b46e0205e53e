/*
 * Turns an event into a row: a title from its placement and ad type, a description from its type
 * and optional detail, and its time since initialization.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.presentation.detail

import com.drabenex.xmediator.core.infrastructure.repositories.CoreDataRepository
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.ViewerEvent
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.presentation.ViewerEventUI
import java.util.Locale

/** Words an event for a row; its time is counted from the SDK's initialization. */
internal class ViewerEventMapper(private val coreDataRepository: CoreDataRepository) {
    /**
     * For example, a NO_FILL event with detail "timeout" gets the description "No fill: timeout",
     * and one 2345 ms after initializedAt gets "+2.345 s".
     */
    fun map(event: ViewerEvent) = ViewerEventUI(
        placementId = event.placementId,
        title = "${event.placementId} (${event.adType})",
        description = listOfNotNull(
            event.type.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() },
            event.detail,
        ).joinToString(": "),
        time = String.format(Locale.US, "+%.3f s", (event.timestamp - coreDataRepository.initializedAt) / 1000.0),
        timestamp = event.timestamp,
    )
}
