/*
 * Adds a unityProxy extension property that returns one shared logging Category labelled
 * UNITY-PROXY.
 */
package com.weldedor.android.xmediator.unityproxy.utils

import com.drabenex.xmediator.core.utils.logging.Category

private val logCategory = Category("UNITY-PROXY")

val Category.Companion.unityProxy: Category
    get() = logCategory
