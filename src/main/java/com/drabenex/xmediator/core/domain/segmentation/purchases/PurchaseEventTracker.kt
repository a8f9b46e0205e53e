/*
 * Posts a purchase to the backend's events path as JSON typed purchase, carrying product id, price
 * and currency.
 */
package com.drabenex.xmediator.core.domain.segmentation.purchases

import com.drabenex.xmediator.core.api.entities.PurchaseEvent
import com.drabenex.xmediator.core.infrastructure.network.BackendClient
import org.json.JSONObject

/**
 * The client comes from the supplier on every track call.
 */
internal class PurchaseEventTracker(private val backend: () -> BackendClient) {
    suspend fun track(event: PurchaseEvent) {
        backend().post(
            "events",
            JSONObject().put("type", "purchase")
                .put("product_id", event.productId).put("price", event.price).put("currency", event.currency),
        )
    }
}
