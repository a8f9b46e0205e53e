/*
 * Backs a ListView with a read-only list that updateEvents replaces as a whole, building a
 * ViewerEventView for each row or reusing a recycled one.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.presentation.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.presentation.ViewerEventUI
import kotlinx.coroutines.Job

/** The rows of a list of events; a tap on a row hands its event to [onClick]. */
internal class EventViewerAdapter(
    private val launchViewAction: (() -> Unit) -> Job,
    private val onClick: (ViewerEventUI) -> Unit,
) : BaseAdapter() {
    private var events = emptyList<ViewerEventUI>()

    fun updateEvents(events: List<ViewerEventUI>) {
        this.events = events
        notifyDataSetChanged()
    }

    override fun getCount() = events.size

    override fun getItem(position: Int) = events[position]

    /**
     * Ids are positions, so a row's id changes when the list is reordered.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is bound again, and bind cancels the row's previous view action before it
        // starts a new one.
        val view = convertView as? ViewerEventView ?: ViewerEventView(parent.context)
        val event = events[position]
        view.bind(event, launchViewAction)
        view.setOnClickListener { onClick(event) }
        return view
    }
}
