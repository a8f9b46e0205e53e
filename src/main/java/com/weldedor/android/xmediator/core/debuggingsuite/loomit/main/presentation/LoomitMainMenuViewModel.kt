/*
 * Keeps the forced A/B test pair and a loading flag in state flows for the main menu. onResume
 * launches a reload in the owned scope, resetABTest resets a group and then reloads, and onCleared
 * cancels that scope.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.loomit.main.presentation

import com.drabenex.xmediator.core.utils.CoroutineContextProvider
import com.weldedor.android.xmediator.core.debuggingsuite.loomit.abtests.domain.action.ResetABTestGroup
import com.weldedor.android.xmediator.core.debuggingsuite.loomit.main.domain.GetABTestWithForcedGroupsAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LoomitMainMenuViewModel(
    private val getABTestsWithForcedGroupsAction: GetABTestWithForcedGroupsAction,
    private val resetABTestGroupAction: ResetABTestGroup,
    private val coroutineScope: CoroutineScope = CoroutineScope(CoroutineContextProvider().lazyContext.value),
) : LoomitMainMenuContract {

    private val forcedAbTestState = MutableStateFlow<Pair<String, String>?>(null)
    override val forcedAbTest: Flow<Pair<String, String>?> = forcedAbTestState

    private val loadingState = MutableStateFlow(false)
    private val loading: Flow<Boolean> = loadingState

    suspend fun loadForcedAbTests() {
        loadingState.value = true
        // The finally block clears the loading flag even if execute throws or the coroutine is
        // cancelled, and on failure the previous pair is kept.
        try { forcedAbTestState.value = getABTestsWithForcedGroupsAction.execute() } finally { loadingState.value = false }
    }

    override fun isLoading(): Flow<Boolean> = loading

    override fun onResume() { coroutineScope.launch { loadForcedAbTests() } }

    /**
     * Runs in the caller's coroutine, so the reload has finished when this returns, and if the
     * reset throws, no reload happens.
     */
    override suspend fun resetABTest(abTestId: Int) {
        resetABTestGroupAction.execute(abTestId)
        loadForcedAbTests()
    }

    override fun onCleared() {
        coroutineScope.cancel()
    }
}
