/*
 * Records mediation network class names and pushes a configuration to each recorded network when
 * the user ID changes. Each push reflects a fresh instance of every network. Both entry points
 * return early unless the adapter configuration toggle is on, so names added while it is off are
 * dropped. Names must be added before setUserId for those networks to receive that change.
 */
package com.drabenex.xmediator.core.domain.mediation

import android.os.Build
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

class MediationAdapterConfigurator {
    /**
     * Because this is a set, adding the same class name twice still notifies that network once per
     * change.
     */
    private val mediationClassnames = mutableSetOf<String>()

    private var userId: String? = null

    fun addMediationClassname(mediationClassname: String) {
        if (!XMediatorToggles.mediationAdapterConfigurationEnabled) {
            return
        }
        mediationClassnames.add(mediationClassname)
    }

    fun setUserId(userId: String?) {
        if (!XMediatorToggles.mediationAdapterConfigurationEnabled) {
            return
        }

        // Pushes only on a real change, so setting the same ID again, including null twice, does
        // nothing.
        if (this.userId != userId) {
            this.userId = userId
            MediationAdapterConfiguration(
                MediationAdapterProperty.Updated(userId)
            ).also { configuration ->
                XMediatorLogger.info(Category.mediationAdapter) { "Update configuration: $configuration for adapters: $mediationClassnames" }
                // Names that fail to instantiate yield null and are skipped, and the remaining
                // networks still receive the update.
                mediationClassnames.map { mediationNetworkClassname ->
                    instantiateNetwork(mediationNetworkClassname)
                }.forEach { network ->
                    network?.update(configuration)
                }
            }
        }
    }

    companion object {
        private fun instantiateNetwork(networkClassname: String): ConfigurableMediationNetwork? {
            return try {
                val constructors = Class.forName(networkClassname).constructors
                val constructor = constructors.find { constructor ->
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        XMediatorLogger.error(Category.mediationAdapter) {
                            "Error trying to create mediation network: $networkClassname. " +
                                    "Build Version is not supported: ${Build.VERSION.SDK_INT}"
                        }
                        // Returns from instantiateNetwork itself, not just the lambda, so below
                        // API 26 no network is created.
                        return null
                    }
                    // Picks the first public no-argument constructor. With none, or an instance
                    // that is not a ConfigurableMediationNetwork, the result is null.
                    constructor.parameters.isEmpty()
                }
                constructor?.newInstance() as? ConfigurableMediationNetwork
            } catch (error: Exception) {
                XMediatorLogger.error(Category.mediationAdapter) {
                    "Error trying to create mediation network: $networkClassname with error: $error"
                }
                null
            }
        }
    }
}
