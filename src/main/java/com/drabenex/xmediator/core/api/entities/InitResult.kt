/*
 * The initialization's outcome: Success, or Error with a message; InitResultDto maps both cases.
 */
package com.drabenex.xmediator.core.api.entities

sealed class InitResult {
    data object Success : InitResult()
    data class Error(val message: String) : InitResult()
}
