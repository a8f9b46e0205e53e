/*
 * Declares what the main menu observes, a forced A/B test pair and loading flag, plus reset and
 * lifecycle calls.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.loomit.main.presentation

import kotlinx.coroutines.flow.Flow

interface LoomitMainMenuContract {
    val forcedAbTest: Flow<Pair<String, String>?>
    fun isLoading(): Flow<Boolean>
    suspend fun resetABTest(abTestId: Int)
    fun onResume()
    fun onCleared()
}
