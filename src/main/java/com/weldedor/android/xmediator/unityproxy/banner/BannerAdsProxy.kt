/*
 * Static entry points, marked @JvmStatic, that create, place, show, hide and load banners through
 * XMediatorAds.getBanner(). Most calls are queued on the main-thread executor and return at once;
 * isReady and createAdaptiveSize run on the calling thread. A create call records the activity,
 * creates the banner with a mapped or adaptive size, and attaches its view hidden to the
 * activity's content. Layout params come from an anchored position or from dp coordinates, offset
 * by safe insets read from the recorded activity's window.
 */
package com.weldedor.android.xmediator.unityproxy.banner

import android.app.Activity
import android.content.res.Resources
import android.os.Build
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout
import androidx.core.view.isVisible
import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.drabenex.xmediator.core.api.Banner
import com.weldedor.android.xmediator.core.api.XMediatorAds
import java.lang.ref.WeakReference
import java.util.concurrent.Executor

object BannerAdsProxy {
    /**
     * Any position other than POSITION_BOTTOM is treated as top. Any size outside 0..2 falls back
     * to phone.
     */
    private const val POSITION_TOP = 0
    private const val POSITION_BOTTOM = 1
    private const val SIZE_PHONE = 0
    private const val SIZE_TABLET = 1
    private const val SIZE_MREC = 2

    /**
     * Each create variant sets this before attaching, and getSafeInsets reads it. Insets therefore
     * come from the most recently used activity, which is held only weakly.
     */
    private lateinit var activityRef: WeakReference<Activity>
    private var mainThreadExecutor: Executor = MainThreadExecutor
    private var backgroundThreadExecutor: Executor = BackgroundThreadExecutor

    private fun runAsyncOnMainThread(block: () -> Unit) {
        mainThreadExecutor.execute { block() }
    }

    @JvmStatic
    fun addListener(listener: UnityBannerAdsListener) {
        // A new wrapper object is passed on each call, even when the same listener is given again.
        runAsyncOnMainThread {
            XMediatorAds.getBanner().addListener(BannerAdsBackgroundListener(listener, backgroundThreadExecutor))
        }
    }

    @JvmStatic
    fun setAdSpace(placementId: String, adSpace: String?) {
        runAsyncOnMainThread { XMediatorAds.getBanner().setAdSpace(placementId, adSpace) }
    }

    @JvmStatic
    fun create(activity: Activity, placementId: String, size: Int, position: Int) {
        runAsyncOnMainThread {
            activityRef = WeakReference(activity)
            XMediatorAds.getBanner().create(placementId, mapToBannerSize(size))
            // attachBanner looks the view up by placement, so it must follow create. It adds the
            // view hidden.
            attachBanner(activity, placementId, position)
        }
    }

    @JvmStatic
    fun create(activity: Activity, placementId: String, size: Int, x: Int, y: Int) {
        runAsyncOnMainThread {
            activityRef = WeakReference(activity)
            XMediatorAds.getBanner().create(placementId, mapToBannerSize(size))
            attachBanner(activity, placementId, x, y)
        }
    }

    @JvmStatic
    fun createAdaptive(activity: Activity, placementId: String, maxWidth: Int, position: Int) {
        runAsyncOnMainThread {
            activityRef = WeakReference(activity)
            // Differs from create only in the size: a negative maxWidth is passed on as null,
            // while 0 is kept.
            XMediatorAds.getBanner().create(placementId, createAdaptiveSize(activity, maxWidth))
            attachBanner(activity, placementId, position)
        }
    }

    @JvmStatic
    fun createAdaptive(activity: Activity, placementId: String, maxWidth: Int, x: Int, y: Int) {
        runAsyncOnMainThread {
            activityRef = WeakReference(activity)
            XMediatorAds.getBanner().create(placementId, createAdaptiveSize(activity, maxWidth))
            attachBanner(activity, placementId, x, y)
        }
    }

    @JvmStatic
    fun show(placementId: String, position: Int) {
        runAsyncOnMainThread {
            // setPosition queues its own main-thread task, and that task also makes the view
            // visible.
            setPosition(placementId, position)
            makeBannerVisible(placementId)
        }
    }

    @JvmStatic
    fun show(placementId: String, x: Int, y: Int) {
        runAsyncOnMainThread {
            setPosition(placementId, x, y)
            makeBannerVisible(placementId)
        }
    }

    @JvmStatic
    fun show(placementId: String) {
        runAsyncOnMainThread { makeBannerVisible(placementId) }
    }

    @JvmStatic
    fun hide(placementId: String) {
        // Only toggles visibility; the view stays attached with its layout params. Nothing happens
        // if there is no view.
        runAsyncOnMainThread { XMediatorAds.getBanner().getView(placementId)?.isVisible = false }
    }

    @JvmStatic
    fun load(placementId: String) {
        runAsyncOnMainThread { XMediatorAds.getBanner().load(placementId) }
    }

    @JvmStatic
    fun setPosition(placementId: String, position: Int) {
        runAsyncOnMainThread {
            val view = XMediatorAds.getBanner().getView(placementId) ?: return@runAsyncOnMainThread
            view.layoutParams = getLayoutParams(position)
            // Changing the position also shows the banner, even after hide.
            view.isVisible = true
        }
    }

    @JvmStatic
    fun setPosition(placementId: String, x: Int, y: Int) {
        runAsyncOnMainThread {
            val view = XMediatorAds.getBanner().getView(placementId) ?: return@runAsyncOnMainThread
            view.layoutParams = getLayoutParamsCustom(x, y)
            view.isVisible = true
        }
    }

    @JvmStatic
    fun isReady(placementId: String): Boolean {
        // Not queued: queries the core banner directly on the caller's thread.
        return XMediatorAds.getBanner().isReady(placementId)
    }

    /**
     * The view is added only when it has no parent. A repeated create for an attached view
     * therefore changes neither its layout params nor its listeners, and only hides it.
     */
    private fun attachBanner(activity: Activity, placementId: String, position: Int) {
        val bannerView = XMediatorAds.getBanner().getView(placementId) ?: return
        bannerView.isVisible = false

        if (bannerView.parent == null) {
            activity.addContentView(bannerView, getLayoutParams(position))
            val rootView = activity.window.decorView.rootView

            // Whenever the window root lays out again, the banner is moved in front of any sibling
            // added after it.
            rootView.addOnLayoutChangeListener(BannerOnTopHierarchyLayoutChangeListener(bannerView))
        }
    }
    private fun attachBanner(activity: Activity, placementId: String, x: Int, y: Int) {
        val bannerView = XMediatorAds.getBanner().getView(placementId) ?: return
        bannerView.isVisible = false

        if (bannerView.parent == null) {
            activity.addContentView(bannerView, getLayoutParamsCustom(x, y))
            val rootView = activity.window.decorView.rootView

            rootView.addOnLayoutChangeListener(BannerOnTopHierarchyLayoutChangeListener(bannerView))
        }
    }


    /**
     * Builds wrap-content params anchored top or bottom, centred horizontally, with margins taken
     * from the safe insets.
     */
    private fun getLayoutParams(position: Int): FrameLayout.LayoutParams {
        val insets = getSafeInsets()

        return FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = if (position == POSITION_BOTTOM) Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                      else Gravity.TOP or Gravity.CENTER_HORIZONTAL

            // From API 35 only the anchored edge gets its inset. Example: bottom position with
            // insets top 80 and bottom 48 gives topMargin 0 and bottomMargin 48; below API 35 both
            // 80 and 48 apply.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                if (position == POSITION_BOTTOM) {
                    bottomMargin = insets.bottom
                    topMargin = 0
                } else {
                    topMargin = insets.top
                    bottomMargin = 0
                }

                leftMargin = insets.left
                rightMargin = insets.right
            } else {
                topMargin = insets.top
                leftMargin = insets.left
                rightMargin = insets.right
                bottomMargin = insets.bottom
            }
        }
    }

    /**
     * x and y are dp from the top-left corner, converted with the system display density and
     * truncated.
     */
    private fun getLayoutParamsCustom(x: Int, y: Int): FrameLayout.LayoutParams {
        val insets = getSafeInsets()

        return FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.TOP or Gravity.LEFT

            val pX = toPx(x).toInt()
            val pY = toPx(y).toInt()

            // Coordinates inside the inset area are pushed out of it. Example: x = 10 dp at
            // density 2.0 gives 20 px; with a left inset of 48 the margin becomes 48. Right and
            // bottom margins stay the full insets.
            leftMargin = if (pX < insets.left) insets.left else pX
            topMargin = if (pY < insets.top) insets.top else pY
            rightMargin = insets.right
            bottomMargin = insets.bottom
        }
    }

    // Combines system bar and display cutout insets so the banner stays inside the visible area.
    private fun getSafeInsets(): Insets {
        // This all-zero result is returned below API 28, when the activity is gone, or when the
        // decor view reports no insets.
        val defaultInsets = Insets()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return defaultInsets
        }

        val activity = activityRef.get() ?: return defaultInsets
        val rootWindowInsets = activity.window.decorView.rootWindowInsets ?: return defaultInsets

        // From API 35 each edge takes the largest of the system bars, navigation bars and status
        // bars. Between API 28 and 34 only the cutout contributes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            rootWindowInsets.getInsets(WindowInsets.Type.systemBars()).let {
                defaultInsets.top = it.top
                defaultInsets.left = it.left
                defaultInsets.bottom = it.bottom
                defaultInsets.right = it.right
            }
            rootWindowInsets.getInsets(WindowInsets.Type.navigationBars()).let {
                if (it.left > defaultInsets.left) {
                    defaultInsets.left = it.left
                }
                if (it.bottom > defaultInsets.bottom) {
                    defaultInsets.bottom = it.bottom
                }
                if (it.right > defaultInsets.right) {
                    defaultInsets.right = it.right
                }
            }
            rootWindowInsets.getInsets(WindowInsets.Type.statusBars()).let {
                if (it.top > defaultInsets.top) {
                    defaultInsets.top = it.top
                }
            }
        }

        // Each edge keeps the larger of the bar inset and the cutout's safe inset. Example: a bar
        // top of 63 and a cutout top of 100 give 100.
        rootWindowInsets.displayCutout?.also {
            defaultInsets.top = defaultInsets.top.coerceAtLeast(it.safeInsetTop)
            defaultInsets.left = defaultInsets.left.coerceAtLeast(it.safeInsetLeft)
            defaultInsets.bottom = defaultInsets.bottom.coerceAtLeast(it.safeInsetBottom)
            defaultInsets.right = defaultInsets.right.coerceAtLeast(it.safeInsetRight)
        }

        return defaultInsets
    }

    private fun mapToBannerSize(size: Int): Banner.Size {
        return when (size) {
            SIZE_PHONE ->  Banner.Size.Phone
            SIZE_TABLET -> Banner.Size.Tablet
            SIZE_MREC ->   Banner.Size.Mrec
            else ->        Banner.Size.Phone
        }
    }

    @JvmStatic
    fun createAdaptiveSize(activity: Activity, maxWidth: Int): Banner.Size {
        return Banner.Size.Adaptive.create(activity, if (maxWidth >= 0) maxWidth else null)
    }

    private fun makeBannerVisible(placementId: String) {
        XMediatorAds.getBanner().getView(placementId)?.isVisible = true
    }

    private fun toPx(value: Int): Float {
        val displayMetrics = Resources.getSystem().displayMetrics
        return value * displayMetrics.density
    }

    private data class Insets(var top: Int = 0, var bottom: Int = 0, var left: Int = 0, var right: Int = 0)
}
