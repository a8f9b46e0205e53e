/*
 * Holds the restart banner state for the whole process, starting at NONE. setState replaces the
 * value, clear resets it, and the read-only state flow exposes each change.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.loomit.main.presentation

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal object RestartBannerStateStore {
    private val mutableState = MutableStateFlow(RestartBannerState.NONE)
    val state = mutableState as StateFlow<RestartBannerState>

    fun setState(value: RestartBannerState) {
        mutableState.value = value
    }

    fun clear() {
        mutableState.value = RestartBannerState.NONE
    }
}
