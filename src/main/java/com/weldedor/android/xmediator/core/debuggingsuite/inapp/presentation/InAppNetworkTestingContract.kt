/*
 * Defines what the network-testing screen observes (network rows and navigation events) and the
 * user actions it forwards.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.inapp.presentation

import kotlinx.coroutines.flow.Flow

interface InAppNetworkTestingContract {
    val networks: Flow<List<NetworkUI>>

    val navigation: Flow<Navigation>

    fun onCleared()

    fun onNetworkSelected(position: Int)

    fun stopTest()
}
