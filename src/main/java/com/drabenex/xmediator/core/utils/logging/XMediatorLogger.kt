package com.drabenex.xmediator.core.utils.logging

import com.drabenex.xmediator.core.utils.logging.service.LoggerService
import com.drabenex.xmediator.core.utils.logging.service.NotInitializedLoggerService

/**
 * The SDK's log. Until the SDK is initialized, lines are held by NotInitializedLoggerService;
 * [initialize] writes them out to the real service, which then takes every later line.
 */
object XMediatorLogger {
    @Volatile
    internal var service: LoggerService = NotInitializedLoggerService()

    fun debug(category: Category, message: () -> String) = log(category, Level.DEBUG, message)

    fun info(category: Category, message: () -> String) = log(category, Level.INFO, message)

    fun warning(category: Category, message: () -> String) = log(category, Level.WARNING, message)

    fun error(category: Category, message: () -> String) = log(category, Level.ERROR, message)

    private fun log(category: Category, level: Level, message: () -> String) =
        service.log(System.currentTimeMillis(), category, level, message)

    internal suspend fun initialize(loggerService: LoggerService) {
        loggerService.init()
        val previous = service
        service = loggerService
        (previous as? NotInitializedLoggerService)?.cacheLogger?.writeTo(loggerService)
        previous.clear()
    }
}
