package com.weldedor.android.xmediator.core.debuggingsuite.utils

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import com.drabenex.xmediator.core.R
import com.drabenex.xmediator.core.di.ServiceLocator
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.debuggingSuite
import kotlin.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Finishes the screen when the SDK is not initialized yet; answers whether the screen may go on. */
internal fun checkSdkInitializedOrFinish(activity: Activity): Boolean {
    if (ServiceLocator.isInitialized()) return true
    XMediatorLogger.warning(Category.debuggingSuite) { "XMediator is not initialized yet, closing ${activity.javaClass.simpleName}" }
    activity.finish()
    return false
}

/** Titles the screen's action bar; the Loomit suite's screens take its colour. */
internal fun Activity.configureActionBar(title: Int, isLoomit: Boolean) {
    val bar = actionBar ?: return
    bar.setTitle(title)
    if (isLoomit) bar.setBackgroundDrawable(ColorDrawable(getColor(R.color.com_weldedor_color_loomit)))
}

/** Emits at once and then every [period] while it is collected. */
internal fun tickerFlow(period: Duration): Flow<Unit> = flow {
    while (true) {
        emit(Unit)
        delay(period)
    }
}
