/*
 * Declares how a network creates client-side bidder adapters for each ad format; each factory
 * suspends and returns either an adapter or an AdapterLoadError. Every factory defaults to
 * UnsupportedType, so an implementation overrides only the formats it supports. Banner receives a
 * BannerBidderConfiguration, while interstitial and video share BidderConfiguration.
 */
package com.drabenex.xmediator.core.domain.prebid.adapters

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.adapters.InitializableNetwork
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.entities.BannerBidderConfiguration
import com.drabenex.xmediator.core.domain.prebid.entities.BidderConfiguration

interface ClientBidderNetwork : InitializableNetwork {

    suspend fun createBannerBidderAdapter(config: BannerBidderConfiguration): Either<AdapterLoadError, BidderAdapter> =
        Either.Error(AdapterLoadError.UnsupportedType)

    suspend fun createInterstitialBidderAdapter(config: BidderConfiguration): Either<AdapterLoadError, BidderAdapter> =
        Either.Error(AdapterLoadError.UnsupportedType)

    suspend fun createVideoBidderAdapter(config: BidderConfiguration): Either<AdapterLoadError, BidderAdapter> =
        Either.Error(AdapterLoadError.UnsupportedType)
}
