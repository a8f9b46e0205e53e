/*
 * Drives the mediation SDK end to end under Robolectric against the test backend from SdkTestHost.
 * It covers fullscreen ads that load, show and report through one recording listener, failures and
 * user ids that reach their targets, network wrappers that the registry caches, and the
 * paper-trail actor's flush. Each listener callback appends a short string to events, and the
 * helpers idle the main looper until that list grows, so assertions compare whole event sequences.
 * The same list feeds state(), which idleUntil prints when it times out.
 */
package com.drabenex.xmediator

import android.os.Looper
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.drabenex.xmediator.core.api.AppOpen
import com.drabenex.xmediator.core.api.Interstitial
import com.drabenex.xmediator.core.api.Rewarded
import com.drabenex.xmediator.core.api.entities.*
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.MediationAdapterConfigurator
import com.drabenex.xmediator.core.domain.mediation.MediationNetworkRegistry
import com.drabenex.xmediator.core.domain.mediation.MediationNetworkWrapper
import com.drabenex.xmediator.core.domain.mediation.MediationNetworkWrapperFactory
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.papertrail.PaperTrailActor
import com.drabenex.xmediator.core.infrastructure.providers.InitializableNetworkProvider
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.applovin.XMediatorAppLovinMediationNetwork
import com.weldedor.android.xmediator.core.api.XMediatorAds
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

// The SDK's objects outlive a test: failuresAndUserId... runs first (and the build runs this class
// first), so its load starts the AppLovin network after the user id is set.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class MediationSdkTest : SdkTestHost() {
    private val events = mutableListOf<String>()
    override fun state() = "events: $events"
    /**
     * One object serves as the interstitial, rewarded and app-open listener, so all three rounds
     * use the same wording; an impression entry carries the ad space, which is null when show is
     * given none.
     */
    private val recorder = object : Interstitial.Listener, Rewarded.Listener, AppOpen.Listener {
        override fun onLoaded(placementId: String, loadResult: LoadResult) { events += "loaded $placementId ${loadResult.networkName}" }
        override fun onFailedToLoad(placementId: String, loadError: LoadError) { events += "failedToLoad $loadError" }
        override fun onShowed(placementId: String) { events += "showed" }
        override fun onImpression(placementId: String, impressionData: ImpressionData) { events += "impression ${impressionData.adSpace}" }
        override fun onClicked(placementId: String) { events += "clicked" }
        override fun onDismissed(placementId: String) { events += "dismissed" }
        override fun onFailedToShow(placementId: String, showError: ShowError) { events += "failedToShow $showError" }
        override fun onEarnedReward(placementId: String) { events += "reward" }
    }

    /**
     * Waits for any new event, not a particular one: a load ending in loaded or in failedToLoad
     * both count, while an event recorded before the call does not, because only growth past the
     * earlier size ends the wait.
     */
    private fun load(load: () -> Unit) {
        val before = events.size
        load()
        idleUntil { events.size > before }
    }

    /** Shows the ad, taps the stand-in's placeholder and closes it; answers the events of it all. */
    private fun loadAndShow(load: () -> Unit, show: () -> Unit): List<String> {
        // Cleared first so the answer holds this round's events only; toList copies them, so later
        // clears leave the returned list intact.
        events.clear()
        load(load)
        show()
        // Runs what show posted so the ad's dialog exists when tapAndCloseAd fetches the latest
        // dialog.
        shadowOf(Looper.getMainLooper()).idle()
        tapAndCloseAd()
        // Delivers the click, reward and dismissal callbacks that the tap and the close queued.
        shadowOf(Looper.getMainLooper()).idle()
        return events.toList()
    }

    /**
     * True when any message under the XMediator tag contains the text anywhere, so a category
     * prefix in front of it still matches.
     */
    private fun logged(text: String) = ShadowLog.getLogsForTag("XMediator").any { text in it.msg }

    @Test
    fun fullscreenAdsLoadAndShowThroughMediation() {
        // Creating a placement before the SDK has started is refused with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { Interstitial.create("interstitial") }
        // A line logged before init is held back: it is absent now and appears once startSdk
        // returns, with its category's [INIT] prefix.
        XMediatorLogger.info(Category.init) { "logged before init" }
        assertFalse(logged("logged before init"))

        assertEquals(InitResult.Success, startSdk())
        assertTrue(XMediatorAds.isInitialized())
        assertTrue(logged("[INIT] logged before init"))

        // Consent is set before the first load, and the check after the interstitial round shows
        // it reached the AppLovin SDK's privacy settings.
        XMediatorAds.setConsentInformation(ConsentInformation(hasUserConsent = true))
        val interstitial = Interstitial.create("interstitial").apply { listener = recorder }
        // The waterfall's first zone has no fill; the second one fills.
        assertEquals(
            listOf("loaded interstitial applovin", "showed", "impression null", "clicked", "dismissed"),
            loadAndShow({ interstitial.load() }, { interstitial.show(activity) })
        )
        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity))
        val rewarded = Rewarded.create("rewarded").apply { listener = recorder }
        assertEquals(
            listOf("loaded rewarded applovin", "showed", "impression null", "clicked", "reward", "dismissed"),
            loadAndShow({ rewarded.load() }, { rewarded.show(activity) })
        )
        val appOpen = AppOpen.create("app-open").apply { listener = recorder }
        assertEquals(
            listOf("loaded app-open applovin", "showed", "impression level-end", "clicked", "dismissed"),
            loadAndShow({ appOpen.load() }, { appOpen.show(activity, "level-end") })
        )
        // The ad space's limit (one show) is reached.
        assertTrue(appOpen.isAdSpaceCapped("level-end"))
        // Once capped, a new load still fires loaded, but show fails with Capped and the loaded ad
        // stays ready because it was not used.
        events.clear()
        load { appOpen.load() }
        appOpen.show(activity, "level-end")
        assertEquals(listOf("loaded app-open applovin", "failedToShow Capped"), events)
        assertTrue(appOpen.isReady())
    }

    @Test
    fun failuresAndUserIdReachTheirListeners() {
        startSdk(InitSettings(userProperties = UserProperties("early-bird-7")))
        val noFill = Interstitial.create("no-fill").apply { listener = recorder }
        // The three failures come in order: show before any load gives NotRequested, loading the
        // no-fill placement gives NoFill, and show after that failed load gives NotReady.
        noFill.show(activity)
        load { noFill.load() }
        noFill.show(activity)
        assertEquals(
            listOf("failedToShow NotRequested", "failedToLoad NoFill", "failedToShow NotReady"),
            events
        )
        assertFalse(noFill.isReady())

        // The AppLovin network that the first load started has the id given at the start; it is
        // registered with the configurator, so later changes reach it too.
        val appLovin = AppLovinSdk.getInstance(activity)
        assertEquals("early-bird-7", appLovin.userIdentifier)
        XMediatorAds.setUserProperties(UserProperties("user-1"))
        assertEquals("user-1", appLovin.userIdentifier)
        // Repeating an unchanged id leaves an identifier set directly on the AppLovin SDK in
        // place, while a different id (user-2) replaces it, so a repeated value is not pushed
        // again.
        appLovin.userIdentifier = "set elsewhere"
        XMediatorAds.setUserProperties(UserProperties("user-1"))
        assertEquals("set elsewhere", appLovin.userIdentifier)
        XMediatorAds.setUserProperties(UserProperties("user-2"))
        assertEquals("user-2", appLovin.userIdentifier)
    }

    @Test
    fun registryKeepsOneWrapperPerNetworkAndRetriesFailures() = runBlocking {
        val classes = mutableMapOf<String, String>()
        // classes::get lets the test decide which network names resolve to an adapter class; the
        // map starts empty.
        val registry = MediationNetworkRegistry(
            InitializableNetworkProvider(classes::get, MediationAdapterConfigurator()) { null },
            MediationNetworkWrapperFactory()
        )
        // With no class known the lookup answers Either.Error, and that failure is not kept: once
        // the class name is added, the same call succeeds.
        assertTrue(registry.getOrLoadWrapper("applovin") is Either.Error)
        classes["applovin"] = XMediatorAppLovinMediationNetwork::class.java.name
        val wrapper = (registry.getOrLoadWrapper("applovin") as Either.Success<MediationNetworkWrapper>).value
        // A second lookup answers the very same wrapper object, so the registry keeps one wrapper
        // per network.
        assertSame(wrapper, (registry.getOrLoadWrapper("applovin") as Either.Success).value)
        // An interstitial configuration holding only an unrelated key comes back as
        // Either.Error(InvalidConfiguration) rather than as an exception.
        assertEquals(
            Either.Error(AdapterLoadError.InvalidConfiguration),
            wrapper.network.createInterstitialAdapter(mapOf("other" to 1), RuntimeEnvironment.getApplication(), WeakReference(activity))
        )
    }

    @Test
    fun paperTrailFlushHandsOverTheLinesSentBeforeIt() = runBlocking {
        // The actor runs on its own Default-dispatcher scope, which is cancelled at the end so its
        // coroutine does not outlive the test.
        val scope = CoroutineScope(Dispatchers.Default)
        val actor = PaperTrailActor(scope)
        actor.channel.send(PaperTrailActor.LogLine("first"))
        actor.channel.send(PaperTrailActor.LogLine("second"))
        // Each flush answers the lines sent since the previous flush, in the order they were sent;
        // the third flush, with nothing new sent, answers an empty list.
        assertEquals(listOf("first", "second"), actor.flush())
        actor.channel.send(PaperTrailActor.LogLine("third"))
        assertEquals(listOf("third"), actor.flush())
        assertEquals(emptyList<String>(), actor.flush())
        scope.cancel()
    }
}
