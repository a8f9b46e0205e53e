/*
 * Log levels, each carrying the android.util.Log priority it is written with.
 */
package com.drabenex.xmediator.core.utils.logging

import android.util.Log

enum class Level(val priority: Int) {
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARNING(Log.WARN),
    ERROR(Log.ERROR),
}
