/*
 * Builds the AppLovin start configuration from a network's params. Parsing fails only when sdk_key
 * is missing or is not a String.
 */
package com.drabenex.xmediator.mediation.applovin

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

/** How the AppLovin SDK is started: the network params sdk_key and zone_ids, and who mediates it. */
internal data class MaxNetworkConfig(
    val sdkKey: String,
    val zoneIds: List<String>,
    val mediationName: String,
    val mediationVersion: String,
) {
    object ConfigParser {
        fun parse(
            params: Map<String, Any?>,
            mediationName: String,
            mediationVersion: String,
            networkName: String,
        ): Either<AdapterLoadError, MaxNetworkConfig> {
            val sdkKey = params["sdk_key"] as? String
                ?: return error(AdapterLoadError.Failed("$networkName: no sdk_key"))
            // zone_ids is optional: a missing or non-list value gives an empty list. Each element
            // is turned into a string, so [123, "a"] becomes ["123", "a"].
            val zoneIds = (params["zone_ids"] as? List<*>).orEmpty().map { it.toString() }
            return success(MaxNetworkConfig(sdkKey, zoneIds, mediationName, mediationVersion))
        }
    }

    companion object {
        /**
         * Exposes the parser object through the companion for callers.
         */
        val configParser = ConfigParser
    }
}
