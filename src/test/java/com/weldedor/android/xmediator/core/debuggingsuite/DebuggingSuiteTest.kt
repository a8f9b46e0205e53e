/*
 * Exercises the debugging suite on top of SdkTestHost: the event viewer opened through the Unity
 * proxy, its per-placement rows and its detail screen, the ticking age of rows, developer settings
 * kept in the SDK's DataStore, and the openers of third-party test tools. Each screen is built
 * from the Intent that the previous activity fired. Rows are read through the list's adapter after
 * idling the main looper, so live updates are checked without real drawing.
 */
package com.weldedor.android.xmediator.core.debuggingsuite

import android.app.Activity
import android.os.Looper
import android.util.Log
import android.widget.ListView
import android.widget.TextView
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import com.drabenex.xmediator.SdkTestHost
import com.drabenex.xmediator.core.R
import com.drabenex.xmediator.core.api.Interstitial
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.InitSettings
import com.drabenex.xmediator.core.di.ServiceLocator
import com.weldedor.android.xmediator.core.debuggingsuite.debug.DeveloperSettingsHelper
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.presentation.EventViewerActivity
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.presentation.detail.EventViewerDetailActivity
import com.weldedor.android.xmediator.unityproxy.XMediatorAdsProxy
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DebuggingSuiteTest : SdkTestHost() {

    /**
     * InitSettings takes the test flag as its first argument; any result other than Success fails
     * the calling test at once.
     */
    private fun startSdkSuccessfully(test: Boolean = false) =
        assertEquals(InitResult.Success, startSdk(InitSettings(test)))

    /** Builds the screen that [from] started last. */
    private fun <T : Activity> next(type: Class<T>, from: Activity): T =
        Robolectric.buildActivity(type, shadowOf(from).nextStartedActivity).setup().get()

    /** The rows that the screen's list holds: each one's first two lines (placement and event). */
    private fun rows(screen: Activity): List<TextView> {
        // Runs pending main-thread work first, so events that arrived since the last read are
        // already in the adapter.
        shadowOf(Looper.getMainLooper()).idle()
        val list = screen.findViewById<ListView>(R.id.eventsList)!!
        // Each row comes from adapter.getView with no view to reuse, so it is a fresh TextView for
        // that position, not the child on screen.
        return (0 until list.adapter.count).map { list.adapter.getView(it, null, list) as TextView }
    }

    /**
     * For example, a row whose first lines are "viewer (INTERSTITIAL)" and "Fill: applovin"
     * becomes "viewer (INTERSTITIAL) / Fill: applovin"; later lines are dropped.
     */
    private fun texts(screen: Activity) = rows(screen).map { it.text.lines().take(2).joinToString(" / ") }

    /** As Unity opens it: the proxy posts the call to the main thread. */
    private fun openDebuggerSuite() {
        XMediatorAdsProxy.openDebuggerSuite(activity)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun eventViewerListsEachPlacementsLatestEventLiveAndOpensItsDetail() {
        // Before the SDK has started, the viewer that the suite opens is already finishing.
        openDebuggerSuite()
        assertTrue(next(EventViewerActivity::class.java, activity).isFinishing)

        startSdkSuccessfully()
        openDebuggerSuite()
        val viewer = next(EventViewerActivity::class.java, activity)
        assertEquals("Event Viewer", viewer.actionBar!!.title)
        // Placements of this test alone: the SDK's events outlive a test class.
        val noFill = Interstitial.create("viewer-no-fill").apply { load() }
        val interstitial = Interstitial.create("viewer").apply { load() }
        // The viewer prefix matches both viewer and viewer-no-fill.
        val mine = { texts(viewer).filter { it.startsWith("viewer") } }
        idleUntil { interstitial.isReady() && mine().size == 2 }
        // In the configuration's order of placements, whichever came first.
        assertEquals(listOf("viewer (INTERSTITIAL) / Fill: applovin", "viewer-no-fill (INTERSTITIAL) / No fill: No fill"), mine())
        // Rows change live, and each placement keeps one row with its latest event, so the
        // impression and the failed show replace the fill and no-fill rows.
        interstitial.show(activity)
        assertEquals("viewer (INTERSTITIAL) / Impression", mine()[0])
        noFill.show(activity)
        assertEquals("viewer-no-fill (INTERSTITIAL) / Show failure: The ad is not ready", mine()[1])

        // The trailing space skips viewer-no-fill; clicking the row starts the detail screen for
        // that placement.
        rows(viewer).first { it.text.startsWith("viewer ") }.performClick()
        val detail = next(EventViewerDetailActivity::class.java, viewer)
        assertEquals("viewer", detail.actionBar!!.subtitle)
        // The detail lists every event of the placement in order; substringAfter drops the
        // placement part of each row.
        assertEquals(listOf("Load", "Fill: applovin", "Show", "Impression"), texts(detail).map { it.substringAfter(" / ") })
    }

    @Test
    fun eventViewerRowsTellTheirAgeWhileOnScreenOnly() {
        startSdkSuccessfully()
        openDebuggerSuite()
        // The controller is kept, not just the activity, so the screen can be paused and stopped
        // later.
        val viewer = Robolectric.buildActivity(EventViewerActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        val ad = Interstitial.create("viewer").apply { load() }
        val list = viewer.get().findViewById<ListView>(R.id.eventsList)!!
        // Waits for a laid-out row as well, since age reads the list's first child, not the
        // adapter.
        idleUntil { ad.isReady() && list.childCount > 0 }
        // The age is the row's text after its last comma and space.
        val age = { (list.getChildAt(0) as TextView).text.toString().substringAfterLast(", ") }
        // A second goes by, then the 500 ms ticker comes round: a row on screen tells its new age.
        val aSecondLater = { Thread.sleep(1000); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) }
        val shown = age()
        aSecondLater()
        assertNotEquals(shown, age())

        // Once the screen is stopped, a second and a ticker period go by without the row's age
        // changing.
        viewer.pause().stop()
        val hidden = age()
        aSecondLater()
        assertEquals(hidden, age())
    }

    @Test
    fun developerSettingsKeepTheCountryCodeAndOverrideTheTestMode() {
        startSdkSuccessfully(test = true)
        // Reads the value stored under a key straight from the SDK's DataStore; it answers null
        // when the key is absent.
        val stored = { key: Preferences.Key<*> -> runBlocking { ServiceLocator.dataStore.data.first()[key] } }
        val country = stringPreferencesKey("x3m_fake_country_code")
        // The code is stored upper-cased (dk is kept as DK), and setting an empty code leaves no
        // value stored.
        DeveloperSettingsHelper.setFakeCountryCode("dk")
        idleUntil { DeveloperSettingsHelper.customCountryCode == "DK" }
        assertEquals("DK", stored(country))
        DeveloperSettingsHelper.setFakeCountryCode("")
        idleUntil { DeveloperSettingsHelper.customCountryCode == "" }
        assertNull(stored(country))

        // The override wins over the app's test mode (true here) in what initialization sends.
        for ((override, sent) in listOf(true to true, false to false, null to true)) {
            DeveloperSettingsHelper.setOverrideTestMode(override)
            // The override is stored as 1 or 0, and clearing it removes the key; the map lookup
            // mirrors this, because a lookup with null answers null, just like an absent key.
            idleUntil { stored(DeveloperSettingsHelper.X3M_OVERRIDE_TEST_MODE_KEY) == mapOf(true to 1, false to 0)[override] }
            // Each round starts the SDK again so a new init request reaches the backend; with the
            // override cleared, the app's own test mode (true) is what gets sent.
            startSdkSuccessfully(test = true)
            assertEquals(override, DeveloperSettingsHelper.overrideTestMode)
            assertEquals(sent, backend.inits().last().getBoolean("test"))
        }
    }

    @Test
    fun toolOpenersWarnWithoutTheirAdaptersAndTheAdInspectorFallsBackToMobileAds() {
        startSdkSuccessfully()
        with(DeveloperSettingsHelper) {
            // Each opener whose tool adapter is missing logs a warning, and the AppHarbr opener
            // warns differently for a null argument than for an SDK name.
            openFairbidTestSuite(activity)
            openMaxMediationDebugger(activity)
            openCreativeDebugger(activity)
            openAppHarbrIntegrationDashboard(null)
            openAppHarbrIntegrationDashboard("sdk")
            openLevelPlayTestSuite(activity)
            openGoogleAdInspector(activity)
        }
        // Runs what the openers posted, so their logs, including the AdInspector's closing line,
        // are present.
        shadowOf(Looper.getMainLooper()).idle()
        val logs = ShadowLog.getLogsForTag("XMediator").filter { "[DEBUGGING-SUITE]" in it.msg }
        val warnings = logs.filter { it.type == Log.WARN }.map { it.msg }
        val expected = listOf("Fairbid", "Mediation Debugger", "Creative Debugger", "adSdk is null", "AppHarbr", "LevelPlay", "AdInspector through adapter")
        // There must be exactly seven warnings, in the order of the calls, each naming its tool.
        assertEquals(expected.size, warnings.size)
        expected.zip(warnings).forEach { (name, warning) -> assertTrue(warning, name in warning) }
        assertEquals("[DEBUGGING-SUITE] Google's AdInspector closed.", logs.last().msg)
    }
}
