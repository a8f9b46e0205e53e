/*
 * Holds the SDK's shared state and services: one main-thread coroutine scope, the application and
 * activity, and the backend, configuration and consent that initialization stores. Most services
 * read configuration through lambdas, so they can be built at once and still see it after it is
 * set; eventTracker and dataStore are built on first use. isInitialized turns true only once
 * configuration is non-null.
 */
package com.drabenex.xmediator.core.di

import android.app.Activity
import android.app.Application
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import com.drabenex.xmediator.core.api.EventTracker
import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.domain.adprovider.adrepository.entities.AdProvider
import com.drabenex.xmediator.core.domain.adspace.AdSpaceCapping
import com.drabenex.xmediator.core.domain.configuration.SdkConfiguration
import com.drabenex.xmediator.core.domain.fullscreen.FullscreenAd
import com.drabenex.xmediator.core.domain.fullscreen.FullscreenAdapter
import com.drabenex.xmediator.core.domain.mediation.MediationAdapterConfigurator
import com.drabenex.xmediator.core.domain.mediation.MediationNetworkRegistry
import com.drabenex.xmediator.core.domain.mediation.MediationNetworkWrapperFactory
import com.drabenex.xmediator.core.domain.segmentation.purchases.PurchaseEventTracker
import com.drabenex.xmediator.core.domain.tracking.adopportunity.AdOpportunityEventTracker
import com.drabenex.xmediator.core.domain.userproperties.UserPropertiesService
import com.drabenex.xmediator.core.domain.waterfall.WaterfallLoader
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.infrastructure.network.BackendClient
import com.drabenex.xmediator.core.infrastructure.providers.InitializableNetworkProvider
import com.drabenex.xmediator.core.infrastructure.repositories.CoreDataRepository
import com.drabenex.xmediator.core.infrastructure.repositories.PlacementRepository
import com.drabenex.xmediator.core.infrastructure.repositories.ViewabilityConfigurationService
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.repository.EventViewerRepository
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.infrastructure.InMemoryEventViewerRepository
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The SDK's parts, built once; the backend's configuration arrives with initialization. */
internal object ServiceLocator {
    /** The main thread, where ads load and report to their listeners. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Lateinit: reading it before it is assigned throws UninitializedPropertyAccessException,
     * which is what dataStore's first use would do.
     */
    lateinit var application: Application
    /**
     * Held weakly so the locator does not keep a finished activity alive; it starts empty, so
     * get() returns null until an activity is stored.
     */
    var activity = WeakReference<Activity>(null)
    /**
     * Volatile so a value written by the initializing thread is seen by readers on other threads;
     * eventTracker's backend lambda throws while this is null.
     */
    @Volatile
    var backend: BackendClient? = null
    /**
     * Null until initialization stores the backend's answer; capping limits, network class names,
     * viewability, placements and isInitialized all read it at the moment they need it.
     */
    @Volatile
    var configuration: SdkConfiguration? = null
    /**
     * Starts with both choices null, meaning the user was not asked.
     */
    @Volatile
    var consentInformation = ConsentInformation()

    /**
     * The same instance goes to userPropertiesService and to the network provider, so both work on
     * one adapter configuration.
     */
    val mediationAdapterConfigurator = MediationAdapterConfigurator()
    val userPropertiesService = UserPropertiesService(mediationAdapterConfigurator)
    /**
     * Limits are read at each check: before configuration arrives the map is empty, so no ad space
     * counts as capped.
     */
    val adSpaceCapping = AdSpaceCapping { configuration?.adSpaceLimits.orEmpty() }
    /**
     * The provider looks up a network's class name in the configuration at each call, which gives
     * null while there is no configuration or the network is unknown, and reads the user id
     * current at that moment.
     */
    val mediationNetworkRegistry = MediationNetworkRegistry(
        InitializableNetworkProvider(
            { configuration?.networks?.get(it)?.className },
            mediationAdapterConfigurator,
            { userPropertiesService.getUserProperties().userId },
        ),
        MediationNetworkWrapperFactory(),
    )
    /**
     * One loader serves every fullscreen ad that createFullscreenAd makes.
     */
    val waterfallLoader = WaterfallLoader(mediationNetworkRegistry)
    val viewabilityConfigurationService = ViewabilityConfigurationService { configuration }
    /**
     * Built on first access; the lambda reads backend each time it is called and throws
     * IllegalStateException while backend is still null.
     */
    val eventTracker: EventTracker by lazy {
        val backend = { backend ?: throw IllegalStateException("XMediator has not been initialized yet") }
        // Tracker work runs on its own IO scope with a SupervisorJob, so one failing child does
        // not cancel the others.
        EventTracker(
            CoroutineScope(SupervisorJob() + Dispatchers.IO),
            PurchaseEventTracker(backend),
            AdOpportunityEventTracker(backend),
        )
    }

    // The debugging suite's: the ad events, the configured placements, the SDK's start, its settings.
    val eventViewerRepository: EventViewerRepository = InMemoryEventViewerRepository()
    /**
     * Reads configuration through a lambda, like capping and viewability, so it sees a
     * configuration stored later.
     */
    val placementRepository = PlacementRepository { configuration }
    val coreDataRepository = CoreDataRepository()
    /**
     * Created on first use under the application's files directory; the lazy delegate keeps it to
     * one instance, as DataStore allows only one active instance per file.
     */
    val dataStore: DataStore<Preferences> by lazy {
        PreferenceDataStoreFactory.create { application.filesDir.resolve("datastore/xmediator.preferences_pb") }
    }

    /**
     * True once a configuration has been stored.
     */
    fun isInitialized() = configuration != null

    /**
     * Every fullscreen ad shares the main-thread scope, the waterfall loader and the capping
     * counters, so shows in one ad space add up across all ads.
     */
    fun createFullscreenAd(adType: AdType, realAdProvider: AdProvider<FullscreenAdapter>, adUnitId: String) =
        FullscreenAd(adType, realAdProvider, adUnitId, waterfallLoader, adSpaceCapping, scope)
}
