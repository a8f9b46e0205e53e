/*
 * Exposes loading a Native as an internal suspend call to loadInternal.
 */
package com.drabenex.xmediator.core.api

internal suspend fun Native.load() = loadInternal()
