package com.drabenex.xmediator.core.utils.logging.loggers

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.Level
import com.drabenex.xmediator.core.utils.logging.service.LoggerService

/** Holds log lines, messages not yet built, until they can be written to a real logger. */
internal class CacheLogger {
    private class Line(val category: Category, val level: Level, val message: () -> String)

    private val lines = mutableListOf<Line>()

    fun log(category: Category, level: Level, message: () -> String) {
        synchronized(lines) { lines.add(Line(category, level, message)) }
    }

    fun writeTo(service: LoggerService) {
        synchronized(lines) { lines.forEach { service.log(null, it.category, it.level, it.message) } }
    }

    fun clear() {
        synchronized(lines) { lines.clear() }
    }
}
