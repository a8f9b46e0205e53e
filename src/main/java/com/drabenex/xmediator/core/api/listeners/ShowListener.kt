/*
 * A placement's show lifecycle, each callback doing nothing by default; FullscreenAd calls
 * onFailedToShow both for its own checks before a show and for the adapter's failures.
 */
package com.drabenex.xmediator.core.api.listeners

import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.ShowError

interface ShowListener {
    fun onShowed(placementId: String) {}
    fun onImpression(placementId: String, impressionData: ImpressionData) {}
    fun onClicked(placementId: String) {}
    fun onDismissed(placementId: String) {}
    fun onFailedToShow(placementId: String, showError: ShowError) {}
}
