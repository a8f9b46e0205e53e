/*
 * A log sink: init before it takes lines, log for each line (the timestamp may be null), and clear
 * to drop what it holds.
 */
package com.drabenex.xmediator.core.utils.logging.service

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.Level

internal interface LoggerService {
    suspend fun init()

    fun log(timestamp: Long?, category: Category, verbosity: Level, message: () -> String)

    fun clear()
}
