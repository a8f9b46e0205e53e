/*
 * Puts an autorefreshed native ad into the held container after clearing the views already there.
 * On success it records the ad as current, reports load and show to the listener and calls
 * onAdShown. If there is no container, it logs an error and destroys the ad. If the show fails, it
 * destroys the ad and reconfigures autorefresh when the container is a RenderableBanner.
 */
package com.drabenex.xmediator.core.api

import com.drabenex.xmediator.core.domain.banner.RenderableBanner
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.native_.NativeAd
import com.drabenex.xmediator.core.domain.native_.NativeAutorefreshState
import com.drabenex.xmediator.core.domain.waterfall.entities.result.ResultMapper
import com.drabenex.xmediator.core.utils.logging.Level

internal suspend fun Native.showAutorefreshBlock(nativeAd: NativeAd, state: NativeAutorefreshState, autorefreshListener: Native.AutorefreshListener) {
    // The old views are cleared before the null check; a null container skips this step and takes
    // the null branch below.
    containerHolder.container?.removeAllViews()
    when (val viewable = containerHolder.container) {
        null -> {
            logger.log(Level.ERROR) { containerNullMessage() }
            // With nowhere to render it, the ad is destroyed rather than kept.
            nativeAd.destroy()
        }

        else -> {
            val renderConfiguration = state.renderConfiguration
            val requestId = state.uuid
            when (val result = nativeAd.show(viewable, renderConfiguration, requestId, listener)) {
                is Either.Success -> {
                    logger.log(Level.INFO) { successMessage(state) }
                    // The ad becomes the current one before the listener hears onLoaded and
                    // onShowed.
                    autorefreshListener.setCurrentAd(nativeAd)
                    listener?.onLoaded(ResultMapper.map(result.value.adResult))
                    listener?.onShowed()
                    onAdShown(result.value)
                }

                is Either.Error -> {
                    logger.log(Level.INFO) { failureMessage(state, result) }
                    // The failed ad is destroyed before autorefresh is reconfigured.
                    nativeAd.destroy()
                    // Only a renderable banner can take the autorefresh configuration again
                    when (val view = containerHolder.container) {
                        is RenderableBanner -> autorefreshSettings?.let { autorefreshController.reconfigure(it, view) }
                        else -> logger.log(Level.ERROR) { reconfigureNullMessage() }
                    }
                }
            }
        }
    }
}

private fun containerNullMessage() = "Show autorefresh failed. Container is null"
private fun successMessage(state: NativeAutorefreshState) = "Show autorefresh success. { layout: ${state.renderConfiguration.layout} }"
private fun failureMessage(state: NativeAutorefreshState, result: Either.Error<*>) =
    "Show autorefresh failure. { layout: ${state.renderConfiguration.layout}, error: ${result.error} }"

private fun reconfigureNullMessage() = "Cannot reconfigure autorefresh. Viewable is null"
