package com.drabenex.xmediator.core.domain.banner

/** A banner's size in dp. */
data class BannerSize(val width: Int, val height: Int)
