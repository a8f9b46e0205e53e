package com.drabenex.xmediator.core.domain.fullscreen

import android.app.Activity
import com.drabenex.xmediator.core.domain.mediation.adapters.AdapterListener
import com.drabenex.xmediator.core.domain.mediation.adapters.LoadableAdapter

/** An adapter whose loaded ad is shown over the activity. */
interface FullscreenAdapter : LoadableAdapter {
    fun show(activity: Activity, listener: AdapterListener)
}
