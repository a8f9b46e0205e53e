/*
 * Drives the in-app network test screen. It loads the testable networks, marks the one whose name
 * matches the saved selection, and turns user actions into persistence calls followed by an Exit
 * navigation event. All work runs in coroutines on one scope, which onCleared cancels, and an
 * empty handler catches and discards their failures.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.inapp.presentation

import com.drabenex.xmediator.core.utils.DispatcherProvider
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.ClearSelectedNetwork
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.GetSelectedNetwork
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.GetTestableNetworks
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.SaveSelectedNetwork
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatus
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.debuggingSuite

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

class InAppNetworkTestingViewModel(
    private val getTestableNetworks: GetTestableNetworks,
    private val getSelectedNetwork: GetSelectedNetwork,
    private val saveSelectedNetwork: SaveSelectedNetwork,
    private val clearSelectedNetwork: ClearSelectedNetwork,
    private val coroutineScope: CoroutineScope = CoroutineScope(DispatcherProvider().mediationDispatcher)
) : InAppNetworkTestingContract {

    /**
     * This is a plain var, not a flow, so changing it alone re-emits nothing; the rows pick it up
     * only when networksState next changes.
     */
    private var selectedNetworkName: String? = null
    private val networksState = MutableStateFlow<List<NetworkStatus.Successful>>(emptyList())

    /**
     * Selection is matched by name, so every network sharing that name is marked selected.
     */
    private val networksFlow = networksState.map { networks ->
        networks.map { network ->
            NetworkUI(network.id, network.name, network.name == selectedNetworkName)
        }
    }

    /**
     * With no replay, an Exit emitted while nothing collects is dropped, and emit suspends until
     * the current collectors receive it.
     */
    private val navigationEvents = MutableSharedFlow<Navigation>()

    override val navigation = navigationEvents

    override val networks: Flow<List<NetworkUI>>
        get() = networksFlow

    private val exceptionHandler = CoroutineExceptionHandler { _, _ -> }

    init {
        coroutineScope.launch(exceptionHandler) {
            getTestableNetworks.execute().collect { networks ->
                selectedNetworkName = getSelectedNetwork.execute()
                networksState.value = networks
            }
        }
    }

    override fun onCleared() {
        coroutineScope.cancel()
    }

    override fun onNetworkSelected(position: Int) {
        coroutineScope.launch(exceptionHandler) {
            // Indexes the list as it stands when the coroutine runs; an out-of-range position
            // throws here and the handler swallows it, so nothing is saved or emitted.
            val network = networksState.value[position]
            saveSelectedNetwork.execute(network)
            navigationEvents.emit(Navigation.Exit)
            XMediatorLogger.info(Category.debuggingSuite) { "In-App Network Test: Selected network $network" }
        }
    }

    override fun stopTest() {
        coroutineScope.launch(exceptionHandler) {
            clearSelectedNetwork.execute()
            navigationEvents.emit(Navigation.Exit)
            XMediatorLogger.info(Category.debuggingSuite) { "In-App Network Test: Stopped test" }
        }
    }
}
