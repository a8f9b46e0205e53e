/*
 * Declares how a network creates server-side bidder adapters for banner, interstitial and video.
 * Unlike the client-side factories, these take no configuration and do not suspend. Each returns
 * an UnsupportedType error unless an implementation overrides it.
 */
package com.drabenex.xmediator.core.domain.prebid.adapters

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.adapters.InitializableNetwork
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

interface ServerBidderNetwork : InitializableNetwork {

    fun createBannerServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> =
        Either.Error(AdapterLoadError.UnsupportedType)

    fun createInterstitialServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> =
        Either.Error(AdapterLoadError.UnsupportedType)

    fun createVideoServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> =
        Either.Error(AdapterLoadError.UnsupportedType)
}
