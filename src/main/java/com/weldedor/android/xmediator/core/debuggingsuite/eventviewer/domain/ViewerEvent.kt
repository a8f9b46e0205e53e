package com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain

import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType

/** Something that happened to a placement's ad, as the Event Viewer shows it. */
internal class ViewerEvent(
    val placementId: String,
    val adType: AdType,
    val type: Type,
    val detail: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
) {
    enum class Type { LOAD, FILL, NO_FILL, LOAD_FAILURE, SHOW, IMPRESSION, CLICK, DISMISS, SHOW_FAILURE }
}
