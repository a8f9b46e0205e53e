/*
 * Bridges event-tracking calls from Unity DTOs into XMediatorAds.eventTracker. Each public method
 * converts its DTO and submits the track call to mainThreadExecutor, so the caller returns without
 * waiting on the tracker. Ad-opportunity DTOs that cannot be converted are logged and dropped.
 */
package com.weldedor.android.xmediator.unityproxy.events

import com.drabenex.android.xmediator.unityproxy.dto.AdOpportunityEventDto
import com.drabenex.android.xmediator.unityproxy.dto.PurchaseEventDto
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.api.XMediatorAds
import com.weldedor.android.xmediator.unityproxy.utils.unityProxy
import java.util.concurrent.Executor

object EventTrackerProxy {

    private var mainThreadExecutor: Executor = MainThreadExecutor

    private fun runOnMainThread(block: () -> Unit) {
        mainThreadExecutor.execute { block() }
    }

    @JvmStatic
    fun trackAdOpportunity(adOpportunityEventDto: AdOpportunityEventDto) {
        val event = adOpportunityEventDto.toAdOpportunityEvent()
        // A null result means the DTO could not be mapped to an event. The warning records adType,
        // and nothing is submitted to the executor.
        if (event == null) {
            XMediatorLogger.warning(Category.unityProxy) {
                "Attempted to track adOpportunity for unknown ad type: ${adOpportunityEventDto.adType}"
            }
            return
        }

        runOnMainThread {
            XMediatorAds.eventTracker.track(event)
        }
    }

    @JvmStatic
    fun trackPurchase(purchaseEventDto: PurchaseEventDto) = runOnMainThread {
        XMediatorAds.eventTracker.track(purchaseEventDto.toPurchaseEvent())
    }
}
