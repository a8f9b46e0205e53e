/*
 * A placement's load outcome; FullscreenAd calls one of these for each load that is not cancelled,
 * and both do nothing by default.
 */
package com.drabenex.xmediator.core.api.listeners

import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult

interface LoadListener {
    fun onLoaded(placementId: String, loadResult: LoadResult) {}
    fun onFailedToLoad(placementId: String, loadError: LoadError) {}
}
