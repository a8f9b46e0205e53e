/*
 * Builds the settings used at initialization. The test-mode flag, debug flag and app details are
 * fixed at construction, while tracking data and user properties are fetched on each create call.
 */
package com.drabenex.xmediator.core.domain.initialization.settings

import com.drabenex.xmediator.core.api.entities.UserProperties
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.userproperties.UserPropertiesService
import com.drabenex.xmediator.core.domain.waterfall.entities.request.DeviceProvider

internal class InitializationSettingsFactory constructor(
    private val isTestMode: Boolean,
    private val isDebug: Boolean,
    private val appDetails: AppDetails,
    private val deviceProvider: DeviceProvider,
    private val userPropertiesService: UserPropertiesService,
) {
    /**
     * Fetches tracking data and user properties again on every call instead of caching them, so
     * two calls can return different settings.
     */
    suspend fun create(): InitializationSettings {
        return InitializationSettings(
            isTestModeEnabled = isTestMode,
            isDebug = isDebug,
            appDetails = appDetails,
            extraPayload = deviceProvider.getTrackingData(),
            userProperties = userPropertiesService.getUserProperties()
        )
    }
}
