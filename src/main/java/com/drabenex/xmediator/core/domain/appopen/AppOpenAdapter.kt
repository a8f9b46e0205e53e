/*
 * App open ads add nothing to FullscreenAdapter; they load and show the same way.
 */
package com.drabenex.xmediator.core.domain.appopen

import com.drabenex.xmediator.core.domain.fullscreen.FullscreenAdapter

interface AppOpenAdapter : FullscreenAdapter
