package com.drabenex.xmediator.core.utils.logging.service

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.Level
import com.drabenex.xmediator.core.utils.logging.loggers.CacheLogger

/**
 * This logger service is used to get logs before init is called.
 * The logs are held in a CacheLogger.
 */
internal class NotInitializedLoggerService(val cacheLogger: CacheLogger = CacheLogger()) : LoggerService {

    override suspend fun init() {
        // Calling the initializer its enough to consider it initialized for this case.
    }

    override fun log(
        timestamp: Long?,
        category: Category,
        verbosity: Level,
        message: () -> String,
    ) {
        // The timestamp is dropped here. Only category, level and the still-unevaluated message
        // lambda reach the cache, so nothing is built at this point.
        cacheLogger.log(category, verbosity, message)
    }

    override fun clear() {
        // Discards every log held so far in the cache.
        cacheLogger.clear()
    }
}
