/*
 * Reads a placement id from the launching intent and sets up a list whose rows refresh their age
 * on a ticker. It then collects that placement's events from the repository into the list. Every
 * coroutine, the event collection and each row's ticker, runs on one main-dispatcher scope that
 * onDestroy cancels.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.presentation.detail

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import com.drabenex.xmediator.core.R
import com.drabenex.xmediator.core.di.ServiceLocator
import com.drabenex.xmediator.core.utils.DispatcherProvider
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.presentation.adapter.EventViewerAdapter
import com.weldedor.android.xmediator.core.debuggingsuite.utils.checkSdkInitializedOrFinish
import com.weldedor.android.xmediator.core.debuggingsuite.utils.configureActionBar
import com.weldedor.android.xmediator.core.debuggingsuite.utils.tickerFlow
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** One placement's events, in the order they came, kept live. */
internal class EventViewerDetailActivity : Activity() {
    private val scope = CoroutineScope(DispatcherProvider().main.value)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The early return skips all view setup, so a screen opened before initialization only
        // finishes.
        if (!checkSdkInitializedOrFinish(this)) {
            return
        }
        // A missing extra gives an empty id rather than null.
        val placementId = intent.getStringExtra(EXTRA_PLACEMENT_ID).orEmpty()
        setContentView(R.layout.com_weldedor_layout_activity_event_viewer)
        configureActionBar(R.string.com_weldedor_string_event_viewer_detail, intent.getBooleanExtra(EXTRA_IS_LOOMIT, false))
        actionBar?.subtitle = placementId
        // Each row's action runs every 500 ms to update the row's age, and a tap on a row does
        // nothing on this screen.
        val adapter = EventViewerAdapter({ action -> scope.launch { tickerFlow(500.milliseconds).collect { action() } } }, {})
        findViewById<ListView>(R.id.eventsList)?.adapter = adapter
        val mapper = ViewerEventMapper(ServiceLocator.coreDataRepository)
        scope.launch {
            ServiceLocator.eventViewerRepository.getPlacementDetails(placementId).collect { events ->
                adapter.updateEvents(events.map(mapper::map))
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_PLACEMENT_ID = "placementId"
        private const val EXTRA_IS_LOOMIT = "isLoomit"

        /**
         * isLoomit only decides whether configureActionBar gives the action bar the Loomit colour.
         */
        fun launch(activity: Activity, placementId: String, isLoomit: Boolean) {
            activity.startActivity(
                Intent(activity, EventViewerDetailActivity::class.java)
                    .putExtra(EXTRA_PLACEMENT_ID, placementId)
                    .putExtra(EXTRA_IS_LOOMIT, isLoomit)
            )
        }
    }
}
