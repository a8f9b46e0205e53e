/*
 * Reads the app's package name and versionName from PackageManager; version is null when no
 * versionName is set.
 */
package com.drabenex.xmediator.core.domain.core

import android.content.Context

internal data class AppDetails(val packageName: String, val version: String?) {
    companion object {
        fun from(context: Context) = AppDetails(
            context.packageName,
            context.packageManager.getPackageInfo(context.packageName, 0).versionName,
        )
    }
}
