/*
 * Holds settings pushed to adapters; the user ID is marked as updated or unchanged.
 */
package com.drabenex.xmediator.core.domain.mediation

data class MediationAdapterConfiguration(
    val userId: MediationAdapterProperty<String?>,
)
