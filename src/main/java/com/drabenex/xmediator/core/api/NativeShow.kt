/*
 * Shows a Native in a container as an internal suspend call, passing all four arguments unchanged
 * to showInternal.
 */
package com.drabenex.xmediator.core.api

import android.view.ViewGroup
import com.drabenex.xmediator.core.domain.native_.NativeRenderConfiguration

internal suspend fun Native.show(container: ViewGroup, configuration: NativeRenderConfiguration, adSpace: String?, destroyOnShow: Boolean) = showInternal(
    container,
    configuration,
    adSpace,
    destroyOnShow
)
