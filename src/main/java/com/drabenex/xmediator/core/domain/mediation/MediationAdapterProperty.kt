/*
 * Either carries a new value as Updated or marks it Unchanged.
 */
package com.drabenex.xmediator.core.domain.mediation

sealed class MediationAdapterProperty<out T> {
    object Unchanged : MediationAdapterProperty<Nothing>()
    data class Updated<T>(val value: T) : MediationAdapterProperty<T>()
}
