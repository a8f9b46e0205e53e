/*
 * Builds the JSON body that describes the app, its device payload and its user to the backend at
 * startup.
 */
package com.drabenex.xmediator.core.domain.initialization.settings

import com.drabenex.xmediator.core.api.entities.UserProperties
import com.drabenex.xmediator.core.domain.core.AppDetails
import org.json.JSONObject

/** What the SDK tells its backend when it starts. */
internal data class InitializationSettings(
    val isTestModeEnabled: Boolean,
    val isDebug: Boolean,
    val appDetails: AppDetails,
    val extraPayload: Map<String, Any?>,
    val userProperties: UserProperties,
) {
    /**
     * JSONObject.put with a null value removes the key, so a null version or user id is left out
     * of the JSON rather than written as null; extraPayload becomes the device object.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("test", isTestModeEnabled)
        .put("debug", isDebug)
        .put("app", JSONObject().put("package", appDetails.packageName).put("version", appDetails.version))
        .put("device", JSONObject(extraPayload))
        .put("user_id", userProperties.userId)
        .put("custom_properties", JSONObject(userProperties.customProperties.values))
}
