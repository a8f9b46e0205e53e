package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.AdOpportunityEvent
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType

/** An ad opportunity as the Unity scripts pass it; adType names an AdType (e.g. REWARDED). */
data class AdOpportunityEventDto(val adType: String, val adSpace: String?) {

    /** Null when the SDK knows no ad type of that name. */
    fun toAdOpportunityEvent() =
        AdType.entries.firstOrNull { it.name.equals(adType, ignoreCase = true) }?.let { AdOpportunityEvent(it, adSpace) }
}
