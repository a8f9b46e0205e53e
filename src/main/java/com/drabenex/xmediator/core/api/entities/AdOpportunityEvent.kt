package com.drabenex.xmediator.core.api.entities

import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType

/** A moment in the game where an ad could be shown, whether or not one is. */
data class AdOpportunityEvent(val adType: AdType, val adSpace: String? = null)
