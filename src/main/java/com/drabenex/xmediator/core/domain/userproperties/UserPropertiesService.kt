/*
 * Holds the current user properties and, on every set, hands the new user id to the mediation
 * adapter configurator so the networks receive it.
 */
package com.drabenex.xmediator.core.domain.userproperties

import com.drabenex.xmediator.core.api.entities.UserProperties
import com.drabenex.xmediator.core.domain.mediation.MediationAdapterConfigurator

/** Keeps the user's properties; their user id goes on to the networks. */
internal class UserPropertiesService(private val mediationAdapterConfigurator: MediationAdapterConfigurator) {
    /**
     * Volatile, so getUserProperties on any thread sees the last set value; it starts as a default
     * UserProperties().
     */
    @Volatile
    private var userProperties = UserProperties()

    fun getUserProperties() = userProperties

    fun setUserProperties(userProperties: UserProperties) {
        this.userProperties = userProperties
        mediationAdapterConfigurator.setUserId(userProperties.userId)
    }
}
