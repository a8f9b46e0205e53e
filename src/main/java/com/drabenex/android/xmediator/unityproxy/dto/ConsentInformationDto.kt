package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.ConsentInformation

/** The user's privacy choices as the Unity scripts pass and read them; null where not asked. */
data class ConsentInformationDto(val hasUserConsent: Boolean?, val doNotSell: Boolean?) {

    fun toConsentInformation() = ConsentInformation(hasUserConsent, doNotSell)

    companion object {
        @JvmStatic
        fun from(consentInformation: ConsentInformation) =
            ConsentInformationDto(consentInformation.hasUserConsent, consentInformation.doNotSell)
    }
}
