package com.drabenex.xmediator.core.api.entities

/** The waterfall instance that filled: its network's name. */
data class LoadResult(val networkName: String)
