package com.drabenex.xmediator.core.domain.banner

import android.view.View
import com.drabenex.xmediator.core.domain.mediation.adapters.AdapterListener
import com.drabenex.xmediator.core.domain.mediation.adapters.LoadableAdapter

/** A banner's adapter: its view shows the loaded ad; impressions and clicks go to the listener. */
interface BannerAdapter : LoadableAdapter {
    val view: View
    var listener: AdapterListener?
}
