/*
 * The name the AppLovin adapter reports itself under.
 */
package com.drabenex.xmediator.mediation.applovin.internal

internal object AppLovinConstants {
    const val networkName = "AppLovin"
}
