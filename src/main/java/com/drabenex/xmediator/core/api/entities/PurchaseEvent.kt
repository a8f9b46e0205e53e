/*
 * A purchase the game reports; PurchaseEventDto.toPurchaseEvent builds it field by field.
 */
package com.drabenex.xmediator.core.api.entities

data class PurchaseEvent(val productId: String, val price: Double, val currency: String)
