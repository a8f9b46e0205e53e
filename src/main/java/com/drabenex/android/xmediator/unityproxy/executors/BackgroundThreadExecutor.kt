package com.drabenex.android.xmediator.unityproxy.executors

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** Runs each task on one background thread, in call order, off the main thread that the SDK uses. */
object BackgroundThreadExecutor : Executor by Executors.newSingleThreadExecutor({ task ->
    Thread(task, "XMediator-Unity").apply { isDaemon = true }
})
