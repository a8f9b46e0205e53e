package com.drabenex.xmediator.core.utils.logging

/**
 * What a log line is about. The SDK's own categories are on the companion; other parts of the
 * program add theirs there as extension properties.
 */
class Category(val name: String) {
    companion object {
        val init = Category("INIT")
        val waterfall = Category("WATERFALL")
        val mediationAdapter = Category("MEDIATION-ADAPTER")
        val tracking = Category("TRACKING")
        val banner = Category("BANNER")
    }
}
