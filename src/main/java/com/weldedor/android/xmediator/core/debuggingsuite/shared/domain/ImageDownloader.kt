/*
 * Loads images from a URL as Flows of nullable Drawables; the second method also takes an Android
 * Context.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.shared.domain

import android.content.Context
import android.graphics.drawable.Drawable
import kotlinx.coroutines.flow.Flow

interface ImageDownloader {

    fun getImage(url: String): Flow<Drawable?>

    fun getImageDrawable(url: String, context: Context): Flow<Drawable?>
}
