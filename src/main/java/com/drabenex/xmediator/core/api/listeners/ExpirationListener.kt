/*
 * Called for a placement whose ad expired; the default body ignores it.
 */
package com.drabenex.xmediator.core.api.listeners

interface ExpirationListener {
    fun onExpired(placementId: String) {}
}
