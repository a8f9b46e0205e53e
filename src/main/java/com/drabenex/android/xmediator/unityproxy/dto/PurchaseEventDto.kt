package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.PurchaseEvent

/** A purchase as the Unity scripts pass it. */
data class PurchaseEventDto(val productId: String, val price: Double, val currency: String) {

    fun toPurchaseEvent() = PurchaseEvent(productId, price, currency)
}
