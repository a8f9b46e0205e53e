/*
 * Keeps one core banner for each placement in a concurrent map and passes its callbacks to every
 * added listener through a single relay object. Calls for a placement that has not been created
 * find no banner: getView and load answer null, setAdSpace does nothing, and isReady answers
 * false.
 */
package com.weldedor.android.xmediator.core.api

import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadResult
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The banners by placement id (XMediatorAds.getBanner()): one core banner a placement, made by its
 * first create (so only after initialization). Every added listener hears the events of each placement.
 */
class BannerAds internal constructor() {
    private val banners = ConcurrentHashMap<String, Banner>()
    /**
     * A copy-on-write list lets listeners be added while an event is being passed out.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()

    interface Listener : Banner.Listener

    fun create(placementId: String, size: Banner.Size) {
        // getOrPut keeps the first stored banner, so a second create for the same placement leaves
        // the first banner and its size in place, even when it asks for another size.
        banners.getOrPut(placementId) { Banner.create(placementId, size).also { it.listener = events } }
    }

    fun getView(placementId: String) = banners[placementId]?.view

    fun load(placementId: String) = banners[placementId]?.load()

    fun isReady(placementId: String) = banners[placementId]?.isReady() ?: false

    fun setAdSpace(placementId: String, adSpace: String?) {
        banners[placementId]?.adSpace = adSpace
    }

    fun addListener(listener: Listener) {
        listeners += listener
    }

    private val events = object : Banner.Listener {
        override fun onLoaded(placementId: String, loadResult: LoadResult) =
            listeners.forEach { it.onLoaded(placementId, loadResult) }

        override fun onImpression(placementId: String, impressionData: ImpressionData) =
            listeners.forEach { it.onImpression(placementId, impressionData) }

        override fun onClicked(placementId: String) = listeners.forEach { it.onClicked(placementId) }
    }
}
