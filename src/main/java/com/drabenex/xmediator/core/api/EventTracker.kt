/*
 * Turns tracking of ad-opportunity and purchase events into fire-and-forget calls: each track
 * launches a coroutine in the injected scope, hands the event to the matching domain tracker, and
 * returns before that tracker runs. Both calls share one exception handler, which logs failures
 * under the tracking category.
 */
package com.drabenex.xmediator.core.api

import com.drabenex.xmediator.core.api.entities.AdOpportunityEvent
import com.drabenex.xmediator.core.api.entities.PurchaseEvent
import com.drabenex.xmediator.core.domain.segmentation.purchases.PurchaseEventTracker
import com.drabenex.xmediator.core.domain.tracking.adopportunity.AdOpportunityEventTracker
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class EventTracker internal constructor(
    private val scope: CoroutineScope,
    private val purchaseEventTracker: PurchaseEventTracker,
    private val adOpportunityEventTracker: AdOpportunityEventTracker,
) {

    /**
     * A failure is logged with its throwable and not rethrown; since track has already returned,
     * the caller is never told.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        XMediatorLogger.error(Category.tracking) { "Error tracking event: $throwable" }
    }

    fun track(adOpportunityEvent: AdOpportunityEvent) {
        scope.launch(exceptionHandler) {
            adOpportunityEventTracker.track(adOpportunityEvent)
        }
    }

    fun track(purchaseEvent: PurchaseEvent) {
        scope.launch(exceptionHandler) {
            purchaseEventTracker.track(purchaseEvent)
        }
    }

}
