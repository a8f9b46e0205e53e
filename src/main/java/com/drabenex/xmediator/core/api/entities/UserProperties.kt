/*
 * A user's id and custom properties; by default the id is null and the properties are empty.
 */
package com.drabenex.xmediator.core.api.entities

data class UserProperties(val userId: String? = null, val customProperties: CustomProperties = CustomProperties())
