/*
 * Writes each log line to Logcat under one tag, prefixed with the category name in brackets, at
 * the level's priority.
 */
package com.drabenex.xmediator.core.utils.logging.service

import android.util.Log
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.Level

/** Writes the SDK's log to Logcat once the SDK is initialized. */
internal class LogcatLoggerService : LoggerService {

    override suspend fun init() {}

    override fun log(timestamp: Long?, category: Category, verbosity: Level, message: () -> String) {
        // The timestamp is ignored, and the message lambda is only invoked here, when the line is
        // written.
        Log.println(verbosity.priority, TAG, "[${category.name}] ${message()}")
    }

    override fun clear() {}

    companion object {
        const val TAG = "XMediator"
    }
}
