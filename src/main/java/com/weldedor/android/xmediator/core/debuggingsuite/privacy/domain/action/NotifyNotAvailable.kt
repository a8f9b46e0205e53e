/*
 * Extension that can be called from any flow collector; it calls Consent.notAvailable() and
 * returns without using the receiver.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.privacy.domain.action

import com.weldedor.android.xmediator.core.debuggingsuite.privacy.domain.Consent
import kotlinx.coroutines.flow.FlowCollector

internal suspend inline fun FlowCollector<*>.notifyNotAvailable() {
    Consent.notAvailable()
}
