/*
 * Runs showAutorefreshBlock inside the context held by contextProvider.mainContext, where its view
 * changes to the container take place, and suspends until it finishes.
 */
package com.drabenex.xmediator.core.api

import com.drabenex.xmediator.core.domain.native_.NativeAd
import com.drabenex.xmediator.core.domain.native_.NativeAutorefreshState
import kotlinx.coroutines.withContext

internal suspend fun Native.showAutorefresh(nativeAd: NativeAd, state: NativeAutorefreshState, autorefreshListener: Native.AutorefreshListener) {
    withContext(contextProvider.mainContext.value) {
        showAutorefreshBlock(nativeAd, state, autorefreshListener)
    }
}
