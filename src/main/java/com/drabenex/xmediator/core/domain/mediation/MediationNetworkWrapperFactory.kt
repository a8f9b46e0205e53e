/*
 * Gives one adapter factory per ad format. Each factory is a suspend lambda that turns a network
 * and an AdapterRequest into that format's adapter or an AdapterLoadError. They pass the request's
 * params, application and weak activity to the network's matching create method and return
 * whatever the network answers. Only the banner factory also reads the banner size.
 */
package com.drabenex.xmediator.core.domain.mediation

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.domain.appopen.AppOpenAdapter
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.native_.NativeAdapter
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import java.lang.ref.WeakReference

/** One waterfall instance's request to its network: the instance's params and where the ad goes. */
internal class AdapterRequest(
    val params: Map<String, Any>,
    val application: Application,
    val activity: WeakReference<Activity>,
    val bannerSize: BannerSize? = null,
)

/** Makes a format's adapter from a network. */
internal typealias AdapterFactory<A> = suspend (MediationNetwork, AdapterRequest) -> Either<AdapterLoadError, A>

/** The adapter factories of each format that every MediationNetworkWrapper gets. */
internal class MediationNetworkWrapperFactory {
    /**
     * A request with a null bannerSize cannot become a banner, so this answers
     * InvalidConfiguration without calling the network. With a size, the network's own success or
     * error is passed through unchanged.
     */
    val bannerFactory: AdapterFactory<BannerAdapter> = { network, request ->
        request.bannerSize?.let { network.createBannerAdapter(it, request.params, request.application, request.activity) }
            ?: error(AdapterLoadError.InvalidConfiguration)
    }
    /**
     * This factory and the three after it ignore bannerSize. A size set on an interstitial,
     * rewarded, app-open or native request has no effect.
     */
    val interstitialFactory: AdapterFactory<InterstitialAdapter> = { network, request ->
        network.createInterstitialAdapter(request.params, request.application, request.activity)
    }
    val rewardedFactory: AdapterFactory<RewardedAdapter> = { network, request ->
        network.createRewardedAdapter(request.params, request.application, request.activity)
    }
    val appOpenFactory: AdapterFactory<AppOpenAdapter> = { network, request ->
        network.createAppOpenAdapter(request.params, request.application, request.activity)
    }
    val nativeFactory: AdapterFactory<NativeAdapter> = { network, request ->
        network.createNativeAdapter(request.params, request.application, request.activity)
    }
}
