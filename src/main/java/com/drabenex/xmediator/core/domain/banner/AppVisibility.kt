package com.drabenex.xmediator.core.domain.banner

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.drabenex.xmediator.core.di.ServiceLocator
import java.util.Collections
import java.util.WeakHashMap
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/** Whether the app is in front. */
internal enum class AppVisibility { Foreground, Background }

/**
 * The app's visibility while it is collected: Foreground while one of its activities is started,
 * Background once the last one stops. It is collected from a screen in front, so it starts as
 * Foreground.
 */
internal class AppVisibilityState(private val application: Application = ServiceLocator.application) {
    val visibility: Flow<AppVisibility> = callbackFlow {
        val started = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())
        val callbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                started += activity
                trySend(AppVisibility.Foreground)
            }

            override fun onActivityStopped(activity: Activity) {
                started -= activity
                if (started.isEmpty()) trySend(AppVisibility.Background)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        }
        send(AppVisibility.Foreground)
        application.registerActivityLifecycleCallbacks(callbacks)
        awaitClose { application.unregisterActivityLifecycleCallbacks(callbacks) }
    }.distinctUntilChanged()
}
