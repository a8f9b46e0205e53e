package com.drabenex.xmediator.mediation.applovin.internal

/** The AppLovin zone that a waterfall instance loads from (its zone_id param). */
@JvmInline
internal value class ZoneId(val value: String)
