package com.drabenex.xmediator.core.api.entities

sealed class LoadError(val message: String) {
    /** No network of the placement's waterfall had an ad. */
    data object NoFill : LoadError("No fill")

    class RequestFailed(message: String) : LoadError(message)

    override fun toString() = "${javaClass.simpleName}($message)"
}
