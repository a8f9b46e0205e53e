package com.drabenex.xmediator.core.domain.mediation.adapters

/** What a network reports about an ad that is shown. */
interface AdapterListener {
    fun onShowed() {}
    fun onImpression() {}
    fun onClicked() {}
    fun onDismissed() {}
    fun onFailedToShow(message: String) {}
    fun onEarnedReward() {}
}
