/*
 * Wires the services into a graph of lazy properties: most take users and project, and asking for
 * a service first builds the services it depends on. Core creates one factory per initialization,
 * reads the user service first, and passes eventController to the A/B-test logic. Request ids are
 * never stored; they are rebuilt from project and a user each time a service asks.
 */
package com.eltenix.analytics.internal.core

import android.content.Context
import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.backend.repository.IBackendRepository
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.managers.EventController
import com.eltenix.analytics.internal.services.AbTestConfigService
import com.eltenix.analytics.internal.services.ActivityService
import com.eltenix.analytics.internal.services.AnalyticsConfigService
import com.eltenix.analytics.internal.services.CurrencyAccrualService
import com.eltenix.analytics.internal.services.EventsService
import com.eltenix.analytics.internal.services.InvolvedExperimentsService
import com.eltenix.analytics.internal.services.LevelResourceService
import com.eltenix.analytics.internal.services.PeopleService
import com.eltenix.analytics.internal.services.ProjectService
import com.eltenix.analytics.internal.services.RemoteConfigService
import com.eltenix.analytics.internal.services.ReportService
import com.eltenix.analytics.internal.services.SuitableExperimentsService
import com.eltenix.analytics.internal.services.TaskService
import com.eltenix.analytics.internal.services.TimerService
import com.eltenix.analytics.internal.services.UserConfigService
import com.eltenix.analytics.internal.services.UserService
import com.eltenix.analytics.internal.services.purchases.SubscriptionService
import com.eltenix.analytics.internal.storage.sqlite.SQLiteStorage

/**
 * Builds each service once, on first use, over one database and one backend repository.
 */
internal class ServicesFactory(
    context: Context,
    private val appKey: String,
    storage: SQLiteStorage,
    private val backendRepository: IBackendRepository
) : IServicesFactory {
    /**
     * Shared by events and reports here and handed by Core to the A/B-test logic, so all three
     * work with the same instance.
     */
    val eventController = EventController()

    /**
     * project and users depend on each other: the lambda defers the users lookup. ProjectService
     * must not call it during construction, because building users would then re-enter the project
     * initializer.
     */
    private val project by lazy { ProjectService(context, storage, appKey) { users.getActiveUserId() } }
    /**
     * The explicit type breaks the type-inference cycle with project, whose initializer reads
     * users.
     */
    private val users: UserService by lazy { UserService(storage, project) }
    private val activity by lazy { ActivityService(users, project) }
    /**
     * The lambda calls getIdentifiers each time it runs, so a request carries the active user and
     * backend ids of that moment, not those from construction.
     */
    private val analyticsConfig by lazy {
        AnalyticsConfigService(backendRepository, project, users, appKey) { getIdentifiers() }
    }
    private val currencyAccrual by lazy { CurrencyAccrualService(storage, users) }
    private val events by lazy { EventsService(storage, project, users, eventController) }
    private val reports by lazy {
        // ReportService passes the user whose ids it needs, which need not be the active one.
        ReportService(storage, backendRepository, project, users, events, eventController, appKey) {
            identifiersFor(it)
        }
    }
    private val levelResources by lazy { LevelResourceService(storage, users) }
    private val timers by lazy { TimerService(project) }
    private val people by lazy { PeopleService(storage, users) }
    private val subscriptions by lazy { SubscriptionService(storage, project) }
    private val involvedExperiments by lazy { InvolvedExperimentsService(storage, users) }
    private val suitableExperiments by lazy { SuitableExperimentsService(storage, users) }
    /**
     * Uses the same storage instance that Core initializes and reads before any logic is built.
     */
    private val remoteConfig by lazy {
        RemoteConfigService(storage, users, involvedExperiments, Core.instance.remoteConfigStorage)
    }
    private val userConfig by lazy { UserConfigService(storage, users, remoteConfig, involvedExperiments) }
    private val abTestConfig by lazy {
        AbTestConfigService(backendRepository, project, users, suitableExperiments, appKey) { getIdentifiers() }
    }
    private val tasks by lazy { TaskService() }

    override fun getProjectService() = project
    override fun getUserService() = users
    override fun getActivityService() = activity
    override fun getAnalyticsConfigService() = analyticsConfig
    override fun getCurrencyAccrualService() = currencyAccrual
    override fun getEventsService() = events
    override fun getReportService() = reports
    override fun getLevelResourceService() = levelResources
    override fun getTimerService() = timers
    override fun getPeopleService() = people
    override fun getSubscriptionService() = subscriptions
    override fun getAbTestConfigService() = abTestConfig
    override fun getRemoteConfigService() = remoteConfig
    override fun getInvolvedExperimentsService() = involvedExperiments
    override fun getSuitableExperimentsService() = suitableExperiments
    override fun getUserConfigService() = userConfig
    override fun getTaskService() = tasks
    override fun getBackendRepository() = backendRepository
    override fun getAppKey() = appKey
    override fun getIdentifiers() = identifiersFor(users.activeUser)

    /**
     * The ids a request carries: the device's, the user's own id unless it is the default user,
     * and the backend ids once the backend gave them.
     */
    private fun identifiersFor(user: User): Identifiers {
        // An eltenixId of 0 means the backend has not given ids yet. All three backend ids are
        // then null, so they are not sent. For example, eltenixId 0 with crossPlatformEltenixId 5
        // sends neither.
        val ids = project.deviceIdentifiers
        val hasBackendIds = ids.eltenixId != 0L
        // previousDeviceId, previousUserId and platformKey are not set here and stay null, and a
        // default user sends no userId.
        return Identifiers(
            deviceId = ids.deviceIdentifier,
            userId = if (user.isDefaultUser) null else user.userId,
            eltenixId = ids.eltenixId.takeIf { hasBackendIds },
            crossPlatformEltenixId = ids.crossPlatformEltenixId.takeIf { hasBackendIds },
            eltenixIdTimestamp = ids.eltenixIdTimestamp.takeIf { hasBackendIds }
        )
    }
}
