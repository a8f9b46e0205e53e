package com.drabenex.xmediator.core.utils

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** The dispatchers that the SDK's screens and parts run on, each taken when first used. */
internal class DispatcherProvider {
    val main: Lazy<CoroutineDispatcher> = lazy { Dispatchers.Main }
}
