package com.drabenex.xmediator.core.domain.adspace

/** Counts the ads shown in each ad space; one is capped once it reaches its configured limit. */
internal class AdSpaceCapping(private val limits: () -> Map<String, Int>) {
    private val shows = mutableMapOf<String, Int>()

    fun isCapped(adSpace: String): Boolean = synchronized(shows) {
        limits()[adSpace]?.let { limit -> (shows[adSpace] ?: 0) >= limit } ?: false
    }

    fun countShow(adSpace: String) = synchronized(shows) {
        shows[adSpace] = (shows[adSpace] ?: 0) + 1
    }
}
