/*
 * Inert implementation of the main menu contract: both flows emit one constant value and complete,
 * and reset and lifecycle calls do nothing.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.loomit.main.presentation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

class LoomitMainMenuNotInitialized : LoomitMainMenuContract {
    private val forcedAbTestFlow: Flow<Pair<String, String>?> = flowOf(null)
    override val forcedAbTest: Flow<Pair<String, String>?> = forcedAbTestFlow

    private val loadingFlow: Flow<Boolean> = flowOf(false)
    override fun isLoading(): Flow<Boolean> = loadingFlow

    /**
     * Returns at once, so nothing is reset or reloaded.
     */
    override suspend fun resetABTest(abTestId: Int) { }

    override fun onResume() {}

    override fun onCleared() {}
}
