package com.drabenex.xmediator.core.api.entities

/** The user's privacy choices; null where the user was not asked. They reach the networks. */
data class ConsentInformation(val hasUserConsent: Boolean? = null, val doNotSell: Boolean? = null) {

    /** The params under which the network adapters read it. */
    internal fun toParams(): Map<String, Any> = buildMap {
        hasUserConsent?.let { put("has_user_consent", it) }
        doNotSell?.let { put("do_not_sell", it) }
    }
}
