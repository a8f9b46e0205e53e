/*
 * Fixed AdProvider lambdas, one per ad format, each forwarding a wrapper and request to the
 * matching MediationNetworkWrapper create method; FullscreenAd receives one of the fullscreen
 * providers and hands it to WaterfallLoader.load.
 */
package com.drabenex.xmediator.core.domain.adprovider.adrepository.entities

import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.fullscreen.FullscreenAdapter
import com.drabenex.xmediator.core.domain.mediation.AdapterRequest
import com.drabenex.xmediator.core.domain.mediation.MediationNetworkWrapper
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

/** Gives the adapter of one ad format from a waterfall instance's network. */
internal typealias AdProvider<A> = suspend (MediationNetworkWrapper, AdapterRequest) -> Either<AdapterLoadError, A>

internal object AdProviderCatalog {
    // The banner provider yields BannerAdapter, not FullscreenAdapter, so it sits outside
    // Fullscreen.
    val Banner: AdProvider<BannerAdapter> = { wrapper, request -> wrapper.createBannerAdapter(request) }

    object Fullscreen {
        /**
         * Either's covariance lets the typed adapter results stand as Either<AdapterLoadError,
         * FullscreenAdapter>.
         */
        val Interstitial: AdProvider<FullscreenAdapter> = { wrapper, request -> wrapper.createInterstitialAdapter(request) }
        val AppOpen: AdProvider<FullscreenAdapter> = { wrapper, request -> wrapper.createAppOpenAdapter(request) }
    }

    object adapters {
        object rewarded {
            /**
             * Rewarded goes through the same kind of wrapper call, under a nested path.
             */
            val defaultProvider: AdProvider<FullscreenAdapter> = { wrapper, request -> wrapper.createRewardedAdapter(request) }
        }
    }
}
