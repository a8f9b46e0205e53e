/*
 * FullscreenAd builds one per impression: the filling network plus the show's ad space.
 */
package com.drabenex.xmediator.core.api.entities

data class ImpressionData(val networkName: String, val adSpace: String?)
