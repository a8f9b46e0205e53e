/*
 * Drives the SDK's Unity proxies against the test backend: initialization and its settings,
 * interstitial, rewarded and app-open ads, event tracking, and the placement, loading and
 * impressions of banners. Every proxy call goes through unity, which starts it on a new thread and
 * idles the main looper until it finishes. Listeners append strings prefixed with the placement id
 * to a thread-safe list, which idleUntil polls and state() prints on a time-out. Callbacks arrive
 * from more than one thread, so several checks sort the list or compare sets.
 */
package com.weldedor.android.xmediator.unityproxy

import android.app.Activity
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.drabenex.android.xmediator.unityproxy.dto.*
import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.initialize.UnityInitCallback
import com.drabenex.xmediator.SdkTestHost
import com.weldedor.android.xmediator.core.api.XMediatorAds
import com.weldedor.android.xmediator.unityproxy.banner.BannerAdsProxy
import com.weldedor.android.xmediator.unityproxy.banner.UnityBannerAdsListener
import com.weldedor.android.xmediator.unityproxy.events.EventTrackerProxy
import com.weldedor.android.xmediator.unityproxy.fullscreen.*
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.FutureTask
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Plays the Unity scripts: each proxy call comes from a thread of its own while the main looper idles. */
@RunWith(RobolectricTestRunner::class)
class UnityProxyTest : SdkTestHost() {
    /**
     * A CopyOnWriteArrayList, because callbacks add to it from background threads while the test
     * thread reads it.
     */
    private val events = CopyOnWriteArrayList<String>()
    override fun state() = "events: $events"
    /**
     * This rewarded listener is also registered with the interstitial and app-open proxies; only
     * the rewarded round expects onEarnedReward.
     */
    private val unityListener = object : UnityRewardedAdsListener {
        override fun onLoaded(placementId: String, loadResult: LoadResultDto) { events += "$placementId loaded ${loadResult.networkName}" }
        override fun onFailedToShow(placementId: String, showError: ShowErrorDto) { events += "$placementId failedToShow ${showError.type}" }
        override fun onShowed(placementId: String) { events += "$placementId showed" }
        override fun onClicked(placementId: String) { events += "$placementId clicked" }
        override fun onDismissed(placementId: String) { events += "$placementId dismissed" }
        override fun onImpression(placementId: String, impressionData: ImpressionDataDto) {
            events += "$placementId impression ${impressionData.networkName} ${impressionData.adSpace}"
        }
        override fun onEarnedReward(placementId: String) { events += "$placementId reward" }
    }

    private fun <T> unity(call: () -> T): T {
        // The call runs on a thread of its own while this thread keeps the main looper idling, so
        // a call that waits for main-thread work still finishes.
        val task = FutureTask(call)
        Thread(task).start()
        idleUntil { task.isDone }
        shadowOf(Looper.getMainLooper()).idle() // what the call posted
        // get answers the call's value; an exception thrown by the call surfaces here wrapped in
        // an ExecutionException.
        return task.get()
    }

    /** The init result, with the thread that the Unity callback ran on. */
    private fun startSdk(): Pair<Thread, InitResultDto> {
        // Completed by the Unity callback together with the thread it ran on, so the first test
        // can check which thread that was.
        val completed = CompletableFuture<Pair<Thread, InitResultDto>>()
        val callback = object : UnityInitCallback {
            override fun onInitCompleted(initResult: InitResultDto) { completed.complete(Thread.currentThread() to initResult) }
        }
        unity { XMediatorAdsProxy.startWith(activity, "2022.3", "test-app-key", InitSettingsDto(false, false, null, null), callback) }
        // The callback can come after startWith returns, so its completion is awaited separately.
        idleUntil { completed.isDone }
        return completed.get()
    }

    /** Loads, checks it ready and shows; taps the stand-in's ad and closes it. */
    private fun loadAndShow(placementId: String, expected: List<String>, load: () -> Unit, isReady: () -> Boolean, show: () -> Unit) {
        events.clear()
        unity(load)
        // The first event means the load has ended; isReady is asked only after it.
        idleUntil { events.isNotEmpty() }
        assertTrue(unity(isReady))
        unity(show)
        // Taps the ad in the dialog that the show opened, then closes it, which brings the click,
        // reward and dismissal events.
        tapAndCloseAd()
        // Waits for at least as many events as expected; the sorted comparison then catches both
        // extra and missing ones.
        idleUntil { events.size >= expected.size }
        // The reward is handed on at once, the other events through the background thread.
        assertEquals(expected.map { "$placementId $it" }.sorted(), events.sorted())
    }

    @Test
    fun startWithCallsBackOnTheBackgroundThreadAndSettingsComeBack() {
        val (thread, result) = startSdk()
        assertEquals(InitResultDto(true, null), result)
        // The callback did not run on the main thread, and a task handed to
        // BackgroundThreadExecutor runs on that same thread.
        assertNotSame(Looper.getMainLooper().thread, thread)
        assertSame(CompletableFuture.supplyAsync({ Thread.currentThread() }, BackgroundThreadExecutor).get(), thread)
        assertTrue(unity { XMediatorAdsProxy.isInitialized() })
        // Consent and user properties set through the proxy come back equal from its getters.
        val consent = ConsentInformationDto(true, false)
        val user = UserPropertiesDto("user-7", mapOf("level" to 12))
        unity {
            XMediatorAdsProxy.setConsentInformation(consent)
            XMediatorAdsProxy.setUserProperties(user)
        }
        assertEquals(consent, unity { XMediatorAdsProxy.consentInformation })
        assertEquals(user, unity { XMediatorAdsProxy.userProperties })
    }

    @Test
    fun fullscreenAdsLoadAndShowFromUnity() {
        startSdk()
        unity {
            InterstitialAdsProxy.addListener(unityListener)
            RewardedAdsProxy.addListener(unityListener)
            AppOpenAdsProxy.addListener(unityListener)
        }
        // Showing a placement that was never loaded answers NotRequested through the listener.
        unity { InterstitialAdsProxy.show("never-loaded", activity) }
        idleUntil { events.isNotEmpty() }
        assertEquals(listOf("never-loaded failedToShow NotRequested"), events)

        // Each impression carries the network name and then the ad space, which is null when none
        // is given.
        val shown = listOf("loaded applovin", "showed", "impression applovin null", "clicked", "dismissed")
        loadAndShow("interstitial", shown, { InterstitialAdsProxy.load("interstitial") }, { InterstitialAdsProxy.isReady("interstitial") }) {
            InterstitialAdsProxy.show("interstitial", activity)
        }
        // Here isReady and show are called without a placement id, and the events still arrive for
        // rewarded.
        loadAndShow("rewarded", shown + "reward", { RewardedAdsProxy.load("rewarded") }, { RewardedAdsProxy.isReady() }) {
            RewardedAdsProxy.show(activity)
        }
        assertFalse(AppOpenAdsProxy.isAdSpaceCapped("shop"))
        // Shown from the shop ad space, so the impression entry reads impression applovin shop.
        loadAndShow("app-open", shown.map { it.replace("null", "shop") }, { AppOpenAdsProxy.load("app-open") }, { AppOpenAdsProxy.isReady("app-open") }) {
            AppOpenAdsProxy.showFromAdSpace("app-open", activity, "shop")
        }
        // The ad space's limit is one show.
        assertTrue(AppOpenAdsProxy.isAdSpaceCapped("shop"))
        // Once capped, a new load still fires loaded, and showing from shop through the overload
        // without a placement id fails with Capped.
        events.clear()
        unity { AppOpenAdsProxy.load("app-open") }
        idleUntil { events.isNotEmpty() }
        unity { AppOpenAdsProxy.showFromAdSpace(activity, "shop") }
        idleUntil { events.size == 2 }
        assertEquals(listOf("app-open loaded applovin", "app-open failedToShow Capped"), events)
    }

    @Test
    fun eventTrackerSendsKnownEventsAndWarnsOfUnknownAdTypes() {
        startSdk()
        unity {
            // Three events are tracked but only two reach the backend: the NATIVE ad opportunity
            // is dropped and a warning is logged.
            EventTrackerProxy.trackPurchase(PurchaseEventDto("gems", 1.99, "EUR"))
            EventTrackerProxy.trackAdOpportunity(AdOpportunityEventDto("NATIVE", "shop"))
            EventTrackerProxy.trackAdOpportunity(AdOpportunityEventDto("REWARDED", "shop"))
        }
        idleUntil { backend.events().size == 2 }
        assertEquals(
            setOf("test-app-key purchase gems 1.99 EUR", "test-app-key ad_opportunity REWARDED shop"),
            backend.events().map { e ->
                listOf("app_key", "type", "product_id", "price", "currency", "ad_type", "ad_space")
                    .mapNotNull { e.opt(it)?.toString() }.joinToString(" ")
            }.toSet()
        )
        assertTrue(ShadowLog.getLogsForTag("XMediator").any { "unknown ad type: NATIVE" in it.msg })
    }

    /** Robolectric's system bars: its SystemUi is not public, so it is set by reflection. */
    private fun systemBars(statusBar: String, navigationBar: String) {
        // The class is looked up by name; field reads one of its static constants, such as
        // STANDARD_STATUS_BAR.
        val ui = Class.forName("org.robolectric.shadows.SystemUi")
        val field = { name: String -> ui.getField(name).apply { isAccessible = true }.get(null) }
        // setBehavior is found by name among the public methods and called on the default
        // display's SystemUi with the two constants.
        ui.methods.first { it.name == "setBehavior" }.apply { isAccessible = true }
            .invoke(ui.getMethod("systemUiForDefaultDisplay").apply { isAccessible = true }.invoke(null), field(statusBar), field(navigationBar))
    }

    @Test
    fun bannerIsPlacedInTheContentAndMovedFromUnity() {
        // A status bar of 24 px on top, a navigation bar of 48 px below.
        systemBars("STANDARD_STATUS_BAR", "THREE_BUTTON_NAVIGATION")
        // The finally block puts back a screen with no system bars whatever the assertions do.
        try {
            val game = Robolectric.buildActivity(Activity::class.java).setup().get()
            val content = game.findViewById<ViewGroup>(android.R.id.content)!!
            startSdk()
            // The banner is created hidden inside the game's content view; showing it places it at
            // the bottom centre, lifted by the 48 px navigation bar.
            unity { BannerAdsProxy.create(game, "banner-layout", 0, 1) }
            val banner = XMediatorAds.getBanner().getView("banner-layout")!!
            fun placement() = (banner.layoutParams as FrameLayout.LayoutParams)
                .run { listOf(banner.visibility, gravity, leftMargin, topMargin, rightMargin, bottomMargin) }
            assertSame(content, banner.parent)
            assertEquals(View.GONE, banner.visibility)
            unity { BannerAdsProxy.show("banner-layout") }
            assertEquals(listOf(View.VISIBLE, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 0, 0, 48), placement())
            unity { BannerAdsProxy.hide("banner-layout") }
            assertEquals(View.GONE, banner.visibility)
            // Position 0 moves it to the top centre, pushed down by the 24 px status bar.
            unity { BannerAdsProxy.setPosition("banner-layout", 0) }
            assertEquals(listOf(View.VISIBLE, Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 24, 0, 0), placement())
            // x,y in dp (density 1 here); below the status bar's inset, y is clamped to it.
            unity { BannerAdsProxy.setPosition("banner-layout", 10, 30) }
            // A custom position uses top-left gravity with x and y as margins and keeps the 48 px
            // bottom inset.
            assertEquals(listOf(View.VISIBLE, Gravity.TOP or Gravity.LEFT, 10, 30, 0, 48), placement())
            // y = 5 lies under the 24 px inset, so the top margin becomes 24.
            unity { BannerAdsProxy.setPosition("banner-layout", 10, 5) }
            assertEquals(24, (banner.layoutParams as FrameLayout.LayoutParams).topMargin)
            // A view that the game adds later goes under the banner at the next layout.
            game.addContentView(View(game), FrameLayout.LayoutParams(10, 10))
            shadowOf(Looper.getMainLooper()).idle()
            // The banner is the content's last child again, so it is drawn above the new view.
            assertSame(banner, content.getChildAt(content.childCount - 1))
            // A negative maxWidth is no limit: the screen's 320 dp.
            assertEquals(320, BannerAdsProxy.createAdaptiveSize(game, -1).width)
            // A maxWidth below the screen's width is kept as given.
            assertEquals(200, BannerAdsProxy.createAdaptiveSize(game, 200).width)
        } finally {
            systemBars("NO_STATUS_BAR", "NO_NAVIGATION_BAR")
        }
    }

    @Test
    fun bannersLoadFromUnityAndCountOneImpressionEach() {
        startSdk()
        val listener = object : UnityBannerAdsListener {
            override fun onLoaded(placementId: String, loadResult: LoadResultDto) { events += "$placementId loaded ${loadResult.networkName}" }
            override fun onClicked(placementId: String) { events += "$placementId clicked" }
            override fun onImpression(placementId: String, impressionData: ImpressionDataDto) {
                events += "$placementId impression ${impressionData.networkName} ${impressionData.adSpace}"
            }
        }
        // Each in an activity of its own: two banners in one would keep raising each other.
        val other = Robolectric.buildActivity(Activity::class.java).setup().get()
        unity {
            BannerAdsProxy.addListener(listener)
            BannerAdsProxy.create(activity, "banner", 7, 0, 0) // an unknown size
            // The adaptive banner has no width limit (-1) and sits in the second activity.
            BannerAdsProxy.createAdaptive(other, "banner-network", -1, 1)
            BannerAdsProxy.setAdSpace("banner", "menu")
        }
        // Not ready before any load.
        assertFalse(unity { BannerAdsProxy.isReady("banner") })
        unity {
            BannerAdsProxy.load("banner")
            BannerAdsProxy.load("banner-network")
        }
        // The three events are both loads and banner-network's impression, in whatever order the
        // threads deliver them, hence the sorted check.
        idleUntil { events.size == 3 }
        assertTrue(unity { BannerAdsProxy.isReady("banner") })
        // banner-network's viewability configuration takes the network SDK's impression, which the
        // stand-in reports as it loads; "banner" counts its own once it is shown, and only once.
        assertEquals(
            listOf("banner loaded applovin", "banner-network impression applovin null", "banner-network loaded applovin"),
            events.sorted()
        )
        unity {
            // banner is shown, hidden and shown again, yet only one impression follows for it,
            // carrying the menu ad space set earlier.
            BannerAdsProxy.show("banner")
            BannerAdsProxy.show("banner-network")
            BannerAdsProxy.hide("banner")
            BannerAdsProxy.show("banner")
        }
        // getView answers the banner's container; its first child is the ad itself, which is
        // clicked.
        val ad = (XMediatorAds.getBanner().getView("banner") as ViewGroup).getChildAt(0)
        ad.performClick()
        idleUntil { "banner clicked" in events }
        assertEquals(listOf("banner impression applovin menu", "banner clicked"), events.drop(3))
        // An unknown size is a phone banner: AppLovin's 320 x 50.
        assertEquals(50, ad.minimumHeight)
    }
}
