/*
 * Layout listener that brings the banner to the top of its parent on each layout pass of the view
 * it watches, holding the banner only weakly.
 */
package com.weldedor.android.xmediator.unityproxy.banner

import android.view.View
import java.lang.ref.WeakReference

internal class BannerOnTopHierarchyLayoutChangeListener(bannerView: View) : View.OnLayoutChangeListener {
    private val bannerViewReference = WeakReference<View>(bannerView)

    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        bannerViewReference.get()?.ensureIsOnTop()
    }
}
