/*
 * Wraps a source flow so that each collect runs through a GetConsentFilterCollector built around
 * the downstream collector.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.privacy.domain.action

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GetConsentFilterFlow<T>(private val flow: Flow<T>) : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) {
        flow.collect(GetConsentFilterCollector(collector))
    }
}
