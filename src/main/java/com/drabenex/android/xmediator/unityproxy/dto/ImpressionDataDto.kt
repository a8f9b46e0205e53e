package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.ImpressionData

/** An impression as the Unity scripts read it: the network that showed it and its ad space. */
data class ImpressionDataDto(val networkName: String, val adSpace: String?) {
    companion object {
        @JvmStatic
        fun from(impressionData: ImpressionData) = ImpressionDataDto(impressionData.networkName, impressionData.adSpace)
    }
}
