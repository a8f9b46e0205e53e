/*
 * The native format's adapter, adding nothing to LoadableAdapter's load and destroy.
 */
package com.drabenex.xmediator.core.domain.native_

import com.drabenex.xmediator.core.domain.mediation.adapters.LoadableAdapter

interface NativeAdapter : LoadableAdapter
