/*
 * Callbacks a Unity full-screen ad client implements, each keyed by placement id. onLoaded and
 * onClicked have empty default bodies so implementers may omit them, while the other four must be
 * implemented.
 */
package com.weldedor.android.xmediator.unityproxy.fullscreen

import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.dto.ShowErrorDto

interface UnityFullScreenListener {
    fun onLoaded(placementId: String, loadResult: LoadResultDto) {}
    fun onFailedToShow(placementId: String, showError: ShowErrorDto)
    fun onShowed(placementId: String)
    fun onClicked(placementId: String) {}
    fun onDismissed(placementId: String)
    fun onImpression(placementId: String, impressionData: ImpressionDataDto)
}
