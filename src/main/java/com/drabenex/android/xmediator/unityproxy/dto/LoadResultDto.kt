package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.LoadResult

/** A fill as the Unity scripts read it: the network that filled. */
data class LoadResultDto(val networkName: String) {
    companion object {
        @JvmStatic
        fun from(loadResult: LoadResult) = LoadResultDto(loadResult.networkName)
    }
}
