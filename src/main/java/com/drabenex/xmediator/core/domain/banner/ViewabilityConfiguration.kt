package com.drabenex.xmediator.core.domain.banner

/** How a banner's impression is counted: trackImpressions takes the network SDK's own callback. */
data class ViewabilityConfiguration(val trackImpressions: Boolean)
