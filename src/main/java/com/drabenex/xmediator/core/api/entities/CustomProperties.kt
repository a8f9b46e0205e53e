package com.drabenex.xmediator.core.api.entities

/** Free key-value properties that the game attaches to a load or to the user. */
data class CustomProperties(val values: Map<String, Any?> = emptyMap())
