/*
 * Parses the backend's initialization JSON into the typed maps that ServiceLocator's services
 * read. networks and placements are required and read with throwing getters; ad_spaces, toggles
 * and viewability are optional and default to empty maps.
 */
package com.drabenex.xmediator.core.domain.configuration

import com.drabenex.xmediator.core.domain.banner.ViewabilityConfiguration
import com.drabenex.xmediator.core.utils.objects
import com.drabenex.xmediator.core.utils.toMap
import org.json.JSONObject

/**
 * The configuration that the backend answers at initialization: each network's class and params,
 * each placement's waterfall, the show limit of each ad space, the toggles, and the banners'
 * viewability configurations by ad unit, mediation key and ad network.
 */
internal class SdkConfiguration(
    val networks: Map<String, Network>,
    val placements: Map<String, List<WaterfallInstance>>,
    val adSpaceLimits: Map<String, Int>,
    val toggles: Map<String, Any>,
    val viewability: Map<Triple<String, String, String>, ViewabilityConfiguration>,
) {
    /**
     * className is what the network provider looks up by the network's key.
     */
    class Network(val className: String, val params: Map<String, Any>)

    /**
     * network is a key into networks; viewabilityConfiguration is null when the instance has no
     * viewability object.
     */
    class WaterfallInstance(
        val network: String,
        val params: Map<String, Any>,
        val viewabilityConfiguration: ViewabilityConfiguration?,
    )

    companion object {
        /**
         * Throws JSONException when networks or placements is missing, a network lacks class, an
         * instance lacks network, or a viewability entry lacks one of its keys; an ad_spaces value
         * that is not a number fails its cast, and a fractional one is truncated by toInt.
         */
        fun parse(json: JSONObject): SdkConfiguration {
            val networks = json.getJSONObject("networks")
            val placements = json.getJSONObject("placements")
            return SdkConfiguration(
                networks.keys().asSequence().associateWith {
                    networks.getJSONObject(it).let { network -> Network(network.getString("class"), network.params()) }
                },
                placements.keys().asSequence().associateWith { placementId ->
                    placements.getJSONArray(placementId).objects().map {
                        WaterfallInstance(it.getString("network"), it.params(), it.optJSONObject("viewability")?.viewability())
                    }
                },
                json.optJSONObject("ad_spaces")?.toMap()?.mapValues { (it.value as Number).toInt() }.orEmpty(),
                json.optJSONObject("toggles")?.toMap().orEmpty(),
                json.optJSONArray("viewability")?.objects()?.associate {
                    // Entries are keyed by the triple; a later entry with the same ad unit,
                    // mediation key and network replaces an earlier one.
                    Triple(it.getString("ad_unit_id"), it.getString("mediation_key"), it.getString("ad_network")) to it.viewability()
                }.orEmpty(),
            )
        }

        /**
         * Missing params give an empty map rather than an error.
         */
        private fun JSONObject.params() = optJSONObject("params")?.toMap().orEmpty()

        /**
         * getBoolean takes a boolean or the strings true and false, and throws when the key is
         * missing or holds anything else.
         */
        private fun JSONObject.viewability() = ViewabilityConfiguration(getBoolean("track_impressions"))
    }
}
