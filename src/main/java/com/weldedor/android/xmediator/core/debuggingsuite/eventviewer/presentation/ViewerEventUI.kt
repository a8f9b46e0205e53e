package com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.presentation

/** A row of the Event Viewer: the placement, what happened, when (after the SDK's start) and its time. */
internal data class ViewerEventUI(
    val placementId: String,
    val title: String,
    val description: String,
    val time: String,
    val timestamp: Long,
)
