/*
 * Startup options; every field has a default, so InitSettings() means no test mode, no verbose
 * logging and nothing else set.
 */
package com.drabenex.xmediator.core.api.entities

data class InitSettings(
    val test: Boolean = false,
    val verbose: Boolean = false,
    val userProperties: UserProperties? = null,
    val consentInformation: ConsentInformation? = null,
)
