package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.UserProperties

/** The user's id and custom properties as the Unity scripts pass and read them. */
data class UserPropertiesDto(val userId: String?, val customProperties: Map<String, Any?>) {

    fun toUserProperties() = UserProperties(userId, CustomProperties(customProperties))

    companion object {
        @JvmStatic
        fun from(userProperties: UserProperties) =
            UserPropertiesDto(userProperties.userId, userProperties.customProperties.values)
    }
}
