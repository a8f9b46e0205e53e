package com.drabenex.xmediator.core.infrastructure.repositories

/** What the SDK keeps of its own start: when its initialization finished (epoch milliseconds). */
internal class CoreDataRepository {
    @Volatile
    var initializedAt = 0L
}
