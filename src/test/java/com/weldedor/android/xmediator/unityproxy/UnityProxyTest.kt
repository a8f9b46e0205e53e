package com.weldedor.android.xmediator.unityproxy

import android.os.Looper
import android.view.ViewGroup
import com.drabenex.android.xmediator.unityproxy.dto.*
import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.initialize.UnityInitCallback
import com.drabenex.xmediator.SdkTestHost
import com.weldedor.android.xmediator.unityproxy.events.EventTrackerProxy
import com.weldedor.android.xmediator.unityproxy.fullscreen.*
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.FutureTask
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** Plays the Unity scripts: each proxy call comes from a thread of its own while the main looper idles. */
@RunWith(RobolectricTestRunner::class)
class UnityProxyTest : SdkTestHost() {
    private val events = CopyOnWriteArrayList<String>()
    override fun state() = "events: $events"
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
        val task = FutureTask(call)
        Thread(task).start()
        idleUntil { task.isDone }
        shadowOf(Looper.getMainLooper()).idle() // what the call posted
        return task.get()
    }

    /** The init result, with the thread that the Unity callback ran on. */
    private fun startSdk(): Pair<Thread, InitResultDto> {
        val completed = CompletableFuture<Pair<Thread, InitResultDto>>()
        val callback = object : UnityInitCallback {
            override fun onInitCompleted(initResult: InitResultDto) { completed.complete(Thread.currentThread() to initResult) }
        }
        unity { XMediatorAdsProxy.startWith(activity, "2022.3", "test-app-key", InitSettingsDto(false, false, null, null), callback) }
        idleUntil { completed.isDone }
        return completed.get()
    }

    /** Loads, checks it ready and shows; taps the stand-in's ad and closes it. */
    private fun loadAndShow(placementId: String, expected: List<String>, load: () -> Unit, isReady: () -> Boolean, show: () -> Unit) {
        events.clear()
        unity(load)
        idleUntil { events.isNotEmpty() }
        assertTrue(unity(isReady))
        unity(show)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).performClick()
        dialog.dismiss()
        idleUntil { events.size >= expected.size }
        // The reward is handed on at once, the other events through the background thread.
        assertEquals(expected.map { "$placementId $it" }.sorted(), events.sorted())
    }

    @Test
    fun startWithCallsBackOnTheBackgroundThreadAndSettingsComeBack() {
        val (thread, result) = startSdk()
        assertEquals(InitResultDto(true, null), result)
        assertNotSame(Looper.getMainLooper().thread, thread)
        assertSame(CompletableFuture.supplyAsync({ Thread.currentThread() }, BackgroundThreadExecutor).get(), thread)
        assertTrue(unity { XMediatorAdsProxy.isInitialized() })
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
        unity { InterstitialAdsProxy.show("never-loaded", activity) }
        idleUntil { events.isNotEmpty() }
        assertEquals(listOf("never-loaded failedToShow NotRequested"), events)

        val shown = listOf("loaded applovin", "showed", "impression applovin null", "clicked", "dismissed")
        loadAndShow("interstitial", shown, { InterstitialAdsProxy.load("interstitial") }, { InterstitialAdsProxy.isReady("interstitial") }) {
            InterstitialAdsProxy.show("interstitial", activity)
        }
        loadAndShow("rewarded", shown + "reward", { RewardedAdsProxy.load("rewarded") }, { RewardedAdsProxy.isReady() }) {
            RewardedAdsProxy.show(activity)
        }
        assertFalse(AppOpenAdsProxy.isAdSpaceCapped("shop"))
        loadAndShow("app-open", shown.map { it.replace("null", "shop") }, { AppOpenAdsProxy.load("app-open") }, { AppOpenAdsProxy.isReady("app-open") }) {
            AppOpenAdsProxy.showFromAdSpace("app-open", activity, "shop")
        }
        // The ad space's limit is one show.
        assertTrue(AppOpenAdsProxy.isAdSpaceCapped("shop"))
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
            EventTrackerProxy.trackPurchase(PurchaseEventDto("gems", 1.99, "EUR"))
            EventTrackerProxy.trackAdOpportunity(AdOpportunityEventDto("NATIVE", "shop"))
            EventTrackerProxy.trackAdOpportunity(AdOpportunityEventDto("REWARDED", "shop"))
        }
        idleUntil { backend.events().size == 2 }
        assertEquals(
            setOf("purchase gems", "ad_opportunity REWARDED"),
            backend.events().map { "${it.get("type")} ${it.opt("product_id") ?: it.get("ad_type")}" }.toSet()
        )
        assertTrue(ShadowLog.getLogsForTag("XMediator").any { "unknown ad type: NATIVE" in it.msg })
    }
}
