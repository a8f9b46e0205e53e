/*
 * Posts an ad opportunity to the backend's events path as JSON typed ad_opportunity, with the ad
 * type's enum name and the ad space.
 */
package com.drabenex.xmediator.core.domain.tracking.adopportunity

import com.drabenex.xmediator.core.api.entities.AdOpportunityEvent
import com.drabenex.xmediator.core.infrastructure.network.BackendClient
import org.json.JSONObject

internal class AdOpportunityEventTracker(private val backend: () -> BackendClient) {
    suspend fun track(event: AdOpportunityEvent) {
        backend().post(
            "events",
            JSONObject().put("type", "ad_opportunity")
                .put("ad_type", event.adType.name).put("ad_space", event.adSpace),
        )
    }
}
