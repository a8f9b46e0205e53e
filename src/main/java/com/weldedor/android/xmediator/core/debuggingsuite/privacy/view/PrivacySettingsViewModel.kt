/*
 * Holds privacy settings state. On construction it launches two coroutines that collect the
 * GetConsent and GetNetworksConsent flows into two MutableStateFlows, which are exposed read-only
 * as Flow properties. Both states hold not-available values until their first emission, and
 * onCleared stops both collections.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.privacy.view

import com.drabenex.xmediator.core.utils.CoroutineContextProvider
import com.weldedor.android.xmediator.core.debuggingsuite.privacy.domain.Consent
import com.weldedor.android.xmediator.core.debuggingsuite.privacy.domain.NetworksConsent
import com.weldedor.android.xmediator.core.debuggingsuite.privacy.domain.action.GetConsent
import com.weldedor.android.xmediator.core.debuggingsuite.privacy.domain.action.GetNetworksConsent
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

internal class PrivacySettingsViewModel(
    private val getConsentUseCase: GetConsent,
    private val getNetworksConsentUseCase: GetNetworksConsent,
    private val viewModelScope: CoroutineScope = CoroutineScope(CoroutineContextProvider().context.value),
) {

    val consent: Flow<Consent> get() = consentState
    internal val consentState = MutableStateFlow(Consent.notAvailable())

    val networksConsent: Flow<NetworksConsent> get() = networksConsentState
    internal val networksConsentState = MutableStateFlow<NetworksConsent>(NetworksConsent.NotAvailable)

    init {
        // Discards any exception delivered to it; a failed collection leaves its state at the last
        // value set.
        val coroutineExceptionHandler = CoroutineExceptionHandler { _, _ -> }

        viewModelScope.launch(coroutineExceptionHandler) {
            getConsentUseCase.execute().collect { consentState.value = it }
        }
        // A separate launch is needed because collect suspends until its flow completes, so one
        // coroutine could not collect both flows at once.
        viewModelScope.launch(coroutineExceptionHandler) {
            getNetworksConsentUseCase.execute().collect { networksConsentState.value = it }
        }
    }

    fun onCleared() {
        // A cancelled scope launches nothing more, so the instance cannot restart its collections
        // after this.
        viewModelScope.cancel()
    }
}
