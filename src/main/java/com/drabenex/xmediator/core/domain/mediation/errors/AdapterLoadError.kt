package com.drabenex.xmediator.core.domain.mediation.errors

/** Why a network could not give an adapter or an ad. */
sealed class AdapterLoadError {
    data object UnsupportedType : AdapterLoadError()
    data object InvalidConfiguration : AdapterLoadError()
    data object NoFill : AdapterLoadError()
    data class Failed(val description: String) : AdapterLoadError()
}
