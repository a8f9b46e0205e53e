package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.InitSettings

/** The initialization settings that the Unity scripts pass to startWith. */
data class InitSettingsDto(
    val test: Boolean,
    val verbose: Boolean,
    val userProperties: UserPropertiesDto?,
    val consentInformation: ConsentInformationDto?,
) {
    fun toInitSettings() = InitSettings(
        test,
        verbose,
        userProperties?.toUserProperties(),
        consentInformation?.toConsentInformation(),
    )
}
