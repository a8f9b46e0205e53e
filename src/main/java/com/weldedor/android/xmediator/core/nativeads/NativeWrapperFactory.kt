/*
 * Builds one NativeWrapper per placement id. All of them share the factory's event notifier, and
 * each gets its own retry scheduler and timer.
 */
package com.weldedor.android.xmediator.core.nativeads

import com.drabenex.xmediator.core.domain.core.RetryScheduler
import com.drabenex.xmediator.core.domain.core.RetryTimer
import com.drabenex.xmediator.core.infrastructure.providers.DefaultUuidGenerator
import com.drabenex.xmediator.core.infrastructure.providers.UuidGenerator
import com.drabenex.xmediator.core.infrastructure.repositories.RetryDelaysRepository

internal class NativeWrapperFactory(
    private val eventNotifier: NativeEventNotifier,
    private val uuidGenerator: UuidGenerator = DefaultUuidGenerator()
) {

    fun create(placementId: String): NativeWrapper {
        return NativeWrapper(
            eventNotifier = eventNotifier,
            placementId = placementId,
            retryLoad = createRetryScheduler()
        )
    }

    /**
     * Every call makes a new timer with a newly generated id, so wrappers never share retry counts
     * or timers; the delay values come from RetryDelaysRepository.delays.
     */
    private fun createRetryScheduler() = RetryScheduler(
        delayCalculator = RetryDelaysRepository.delays,
        retryTimer = RetryTimer(null, "Native-SI-Retry", uuidGenerator.generate(), 19)
    )

}
