/*
 * Defines the Unity banner log category and a view extension used by the layout listener.
 */
package com.weldedor.android.xmediator.unityproxy.banner

import android.view.View
import android.view.ViewGroup
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

private val loggerCategory = Category("BANNER-UNITY")

val Category.Companion.BannerUnity: Category
    get() = loggerCategory

fun View.ensureIsOnTop() {
    val parentGroup = this.parent as? ViewGroup ?: return
    // The last child of a ViewGroup is drawn on top. Views without a ViewGroup parent are ignored.
    if (parentGroup.indexOfChild(this) != parentGroup.childCount - 1) {
        XMediatorLogger.debug(Category.BannerUnity) { "Banner may be overlapped, moving to top..." }
        bringToFront()
    }
}
