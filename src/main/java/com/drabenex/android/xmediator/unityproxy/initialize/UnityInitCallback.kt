package com.drabenex.android.xmediator.unityproxy.initialize

import com.drabenex.android.xmediator.unityproxy.dto.InitResultDto

/** Implemented by the Unity scripts; called once the SDK's initialization finished. */
interface UnityInitCallback {
    fun onInitCompleted(initResult: InitResultDto)
}
