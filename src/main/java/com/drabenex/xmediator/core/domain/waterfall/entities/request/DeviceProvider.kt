package com.drabenex.xmediator.core.domain.waterfall.entities.request

import android.os.Build
import java.util.Locale

/** The device facts that the SDK sends to its backend. */
internal class DeviceProvider {
    fun getTrackingData(): Map<String, Any?> = mapOf(
        "os" to "android",
        "os_version" to Build.VERSION.RELEASE,
        "manufacturer" to Build.MANUFACTURER,
        "model" to Build.MODEL,
        "language" to Locale.getDefault().toLanguageTag(),
    )
}
