/*
 * Turns a Flow<T> into a Flow<R>: each collect wraps the downstream collector in a
 * GetConsentMapCollector along with the GetConsent action, so any conversion from T to R rests
 * with that collector.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.privacy.domain.action

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GetConsentMapFlow<T, R>(
    private val flow: Flow<T>,
    private val consent: GetConsent,
) : Flow<R> {
    override suspend fun collect(collector: FlowCollector<R>) {
        flow.collect(GetConsentMapCollector(collector, consent))
    }
}
