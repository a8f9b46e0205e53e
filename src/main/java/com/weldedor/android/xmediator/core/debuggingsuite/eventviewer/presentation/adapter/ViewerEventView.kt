package com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.presentation.adapter

import android.content.Context
import android.widget.TextView
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.presentation.ViewerEventUI
import kotlinx.coroutines.Job

/** A row: the placement, its event, the event's time and how long ago it came. */
internal class ViewerEventView(context: Context) : TextView(context) {
    private var event: ViewerEventUI? = null
    private var viewAction: Job? = null

    init {
        val padding = (12 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
    }

    /** Shows the event; the view action started here keeps its age current. */
    fun bind(event: ViewerEventUI, launchViewAction: (() -> Unit) -> Job) {
        this.event = event
        render()
        viewAction?.cancel()
        viewAction = launchViewAction(::render)
    }

    fun onViewRecycled() {
        viewAction?.cancel()
    }

    private fun render() {
        val event = event ?: return
        val age = (System.currentTimeMillis() - event.timestamp) / 1000
        text = "${event.title}\n${event.description}\n${event.time}, $age s ago"
    }
}
