package com.drabenex.xmediator

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import backend.MediationBackend
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.InitSettings
import com.weldedor.android.xmediator.core.api.XMediatorAds
import com.drabenex.xmediator.core.di.ServiceLocator
import com.drabenex.xmediator.core.infrastructure.network.BackendClient
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.logging.service.NotInitializedLoggerService
import java.nio.file.Paths
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * What the mediation SDK's tests share: the backend's stand-in, which the manifest's meta-data
 * points at; an SDK that has not started yet (its objects outlive a test class); the game's
 * activity; starting the SDK; tapping the stand-in's shown ad and closing it; and idling the main
 * looper until a condition holds.
 */
abstract class SdkTestHost {
    protected val backend = MediationBackend(Paths.get("stubs/backend/configuration.json"))
    protected lateinit var activity: Activity

    @Before
    fun startHost() {
        ServiceLocator.configuration = null
        XMediatorLogger.service = NotInitializedLoggerService()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.metaData.putString(BackendClient.BASE_URL_KEY, backend.url())
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun stopHost() = backend.close()

    protected fun startSdk(settings: InitSettings = InitSettings()): InitResult? {
        var result: InitResult? = null
        XMediatorAds.startWith(activity, "test-app-key", settings) { result = it }
        idleUntil { result != null }
        return result
    }

    protected fun tapAndCloseAd() {
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).performClick()
        dialog.dismiss()
    }

    /** What a time-out reports beside itself. */
    protected open fun state(): Any = ""

    protected fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out ${state()}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}
