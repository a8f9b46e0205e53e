package com.drabenex.xmediator.core.utils

import org.json.JSONArray
import org.json.JSONObject

/** The object as a map, its objects as maps and its arrays as lists. */
internal fun JSONObject.toMap(): Map<String, Any> = keys().asSequence().associateWith { fromJson(get(it)) }

internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

private fun fromJson(value: Any): Any = when (value) {
    is JSONObject -> value.toMap()
    is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
    else -> value
}
