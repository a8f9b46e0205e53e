package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.ShowError

/** Why an ad was not shown, as the Unity scripts read it: the kind (e.g. NotReady) and message. */
data class ShowErrorDto(val type: String, val message: String)

fun ShowError.toDto() = ShowErrorDto(javaClass.simpleName, message)
