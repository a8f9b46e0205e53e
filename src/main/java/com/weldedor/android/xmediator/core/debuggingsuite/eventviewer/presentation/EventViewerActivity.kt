/*
 * Shows a list of the latest viewer events and refreshes it each time the view model emits a new
 * list. onCreate builds the view model, two coroutine scopes, a visibility tracker and the list
 * adapter, binds the ListView, then collects latestEvents into the adapter. App visibility drives
 * a shared ticker. In the foreground a fresh ticker is created and the list is rebound, so rows
 * start view actions that run on every tick in the second scope; in the background those actions
 * are cancelled. Tapping a row opens the detail screen for its placement and passes the isLoomit
 * flag along.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.presentation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView

import com.drabenex.xmediator.core.R
import com.drabenex.xmediator.core.di.ServiceLocator
import com.drabenex.xmediator.core.domain.banner.AppVisibility
import com.drabenex.xmediator.core.domain.banner.AppVisibilityState
import com.drabenex.xmediator.core.utils.DispatcherProvider
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.action.GetLatestEvents
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.presentation.adapter.EventViewerAdapter
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.presentation.adapter.ViewerEventView
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.presentation.detail.EventViewerDetailActivity
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.presentation.detail.ViewerEventMapper
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.debuggingSuite
import com.weldedor.android.xmediator.core.debuggingsuite.utils.checkSdkInitializedOrFinish
import com.weldedor.android.xmediator.core.debuggingsuite.utils.configureActionBar
import com.weldedor.android.xmediator.core.debuggingsuite.utils.tickerFlow

import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow

internal class EventViewerActivity : Activity() {

    private var viewModel: EventViewerViewModel? = null
    private var adapter: EventViewerAdapter? = null

    private var binding: EventViewerActivityBinding? = null

    /**
     * Both scopes run on the main dispatcher. The second one is kept apart so its view-action
     * children can be cancelled without stopping the visibility and event collectors in mainScope.
     */
    private var mainScope: CoroutineScope? = null
    private var backgroundScope: CoroutineScope? = null
    private var appVisibilityState: AppVisibilityState? = null

    /**
     * Null until the first non-background visibility emission. A view action launched before then
     * finishes at once without running.
     */
    private var ticker: Flow<Unit>? = null
    /**
     * Read from the launching Intent with false as the default, then passed to the action bar and
     * to the detail screen.
     */
    private var isLoomit = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the check fails, every field stays null, so the null-safe calls in onDestroy do
        // nothing.
        if (!checkSdkInitializedOrFinish(this)) {
            return
        }

        isLoomit = intent.getBooleanExtra(EXTRA_IS_LOOMIT, false)
        setContentView(R.layout.com_weldedor_layout_activity_event_viewer)
        configureActionBar(R.string.com_weldedor_string_event_viewer, isLoomit)
        // setupFields must run before bindViews, which hands the adapter created there to the
        // ListView.
        setupFields()
        bindViews()

        mainScope?.launch {
            viewModel?.latestEvents?.collect { events ->
                adapter?.updateEvents(events)
            }
        }
    }

    override fun onDestroy() {
        // The view model is cleared before the scopes that collect from it are cancelled.
        viewModel?.onCleared()
        mainScope?.cancel()
        backgroundScope?.cancel()
        super.onDestroy()
    }

    private fun setupFields() {
        viewModel = EventViewerViewModel(
            getLatestEvents = GetLatestEvents(
                eventViewerRepository = ServiceLocator.eventViewerRepository,
                placementRepository = ServiceLocator.placementRepository
            ),
            eventToUIMapper = ViewerEventMapper(ServiceLocator.coreDataRepository)
        )
        mainScope = CoroutineScope(DispatcherProvider().main.value)
        val scope = CoroutineScope(DispatcherProvider().main.value)
        backgroundScope = scope
        appVisibilityState = AppVisibilityState()

        mainScope?.launch {
            appVisibilityState?.visibility?.collect {
                when (it) {
                    // cancelChildren, unlike cancel, leaves the scope usable, so the next
                    // foreground switch can launch new view actions in it.
                    AppVisibility.Background -> {
                        // Stops the ticker-driven view actions
                        backgroundScope?.coroutineContext?.cancelChildren()
                    }

                    else -> {
                        // Coming to the foreground swaps in a fresh 500 ms ticker. Rebinding the
                        // list lets each row start a view action that collects this new ticker.
                        ticker = tickerFlow(500.milliseconds)
                        adapter?.notifyDataSetChanged()
                    }
                }
            }
        }

        // The first callback starts a ticker-driven view action in the second scope, and the
        // second opens the detail screen for the tapped row.
        adapter = EventViewerAdapter(
            { launchViewAction(scope, this, it) },
            { openDetail(this, it) }
        )
    }

    private fun bindViews() {
        binding = EventViewerActivityBinding.bind(this)
        binding?.eventsList?.adapter = adapter
        binding?.eventsList?.setRecyclerListener { view -> recycleEventView(view) }
    }

    companion object {
        const val EXTRA_IS_LOOMIT = "isLoomit"

        /**
         * The flag is stored under EXTRA_IS_LOOMIT, which onCreate reads back with false as the
         * default.
         */
        fun launch(context: Context, isLoomit: Boolean) {
            XMediatorLogger.info(Category.debuggingSuite) { "Creating EventViewerActivity... isLoomit: $isLoomit" }
            Intent(context, EventViewerActivity::class.java).apply {
                putExtra(EXTRA_IS_LOOMIT, isLoomit)
                context.startActivity(this)
            }
        }

        private fun openDetail(activity: EventViewerActivity, event: ViewerEventUI) {
            EventViewerDetailActivity.launch(activity, event.placementId, activity.isLoomit)
        }

        /**
         * Collects whichever ticker is current when the coroutine starts. The returned Job can
         * cancel this single action, while a background switch cancels all of them.
         */
        private fun launchViewAction(
            scope: CoroutineScope,
            activity: EventViewerActivity,
            viewAction: () -> Unit
        ): Job = scope.launch {
            activity.ticker?.collect { viewAction() }
        }

        /**
         * Null views and views that are not ViewerEventView rows are ignored.
         */
        private fun recycleEventView(view: View?) {
            (view as? ViewerEventView)?.onViewRecycled()
        }
    }

    /**
     * Holds the views looked up after setContentView. eventsList is null if the layout has no view
     * with that id.
     */
    private class EventViewerActivityBinding private constructor(
        val eventsList: ListView?
    ) {
        companion object {
            fun bind(activity: EventViewerActivity) =
                EventViewerActivityBinding(
                    eventsList = activity.findViewById<ListView>(R.id.eventsList)
                )
        }
    }
}
