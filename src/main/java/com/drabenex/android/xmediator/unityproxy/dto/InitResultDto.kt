package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.InitResult

/** The initialization's outcome as the Unity scripts read it: the error's message if it failed. */
data class InitResultDto(val isSuccess: Boolean, val errorMessage: String?)

fun InitResult.toInitResultDto() = when (this) {
    InitResult.Success -> InitResultDto(true, null)
    is InitResult.Error -> InitResultDto(false, message)
}
