package com.drabenex.xmediator.core.api.entities

sealed class ShowError(val message: String) {
    /** show was called before load. */
    data object NotRequested : ShowError("The ad was not loaded before show")

    /** The ad is still loading, or its load failed. */
    data object NotReady : ShowError("The ad is not ready")

    /** The ad space reached its show limit. */
    data object Capped : ShowError("The ad space is capped")

    class ShowFailed(message: String) : ShowError(message)

    override fun toString() = "${javaClass.simpleName}($message)"
}
