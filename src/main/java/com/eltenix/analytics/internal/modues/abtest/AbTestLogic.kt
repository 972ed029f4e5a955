/*
 * Drives the A/B-test side of remote config. It tracks the stored experiment marker, looks for
 * suitable experiments, and writes the resulting config for the active user, notifying the
 * listener of changed keys. prepareCallbacks wires the backend, offer and service callbacks, which
 * queue tasks through QueueManager; startAbTestLogic then either resumes a stored marker or starts
 * a search. Searching installs eventController.eventProvider as a lambda that runs
 * searchSuitableExperiment. A hit pauses reporting, requests offers and starts the activation
 * timeout task, and the timeout, resetConfig, stopActivity and user changes undo that state and
 * restart the search.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeKey
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.external.abtest.DTDRemoteConfigUpdate
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.internal.backend.repository.RemoteConfigDiff
import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.events.abTests.AudienceLocalData
import com.eltenix.analytics.internal.domain.events.people.People
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IEventController
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.services.IPeopleService
import com.eltenix.analytics.internal.services.IProjectService
import com.eltenix.analytics.internal.services.IReportService
import com.eltenix.analytics.internal.services.IUserService

/**
 * When remoteConfigListener is non-null, updateConfig reports changed keys to it. The user-change
 * callback also uses it, together with firstReceiving, to choose between renaming the config
 * folder and a full changeUser reset.
 */
internal class AbTestLogic(
    servicesFactory: IServicesFactory,
    internal val eventController: IEventController,
    private var remoteConfigListener: DTDRemoteConfigListener?
) : IAbTestLogic {

    //--- Services
    internal val abTestConfigService = servicesFactory.getAbTestConfigService()
    internal val remoteConfigService = servicesFactory.getRemoteConfigService()
    internal val involvedExpService = servicesFactory.getInvolvedExperimentsService()
    internal val suitableExpService = servicesFactory.getSuitableExperimentsService()
    private val userConfigService = servicesFactory.getUserConfigService()
    internal val taskService = servicesFactory.getTaskService()
    internal val analyticsConfigService = servicesFactory.getAnalyticsConfigService()

    private val reportService: IReportService = servicesFactory.getReportService()
    private val userService: IUserService = servicesFactory.getUserService()
    private val projectService: IProjectService = servicesFactory.getProjectService()
    private val peopleService: IPeopleService = servicesFactory.getPeopleService()

    /**
     * Set true by startActivity and false by stopActivity.
     */
    var isApplicationForeground = true

    /**
     * Drops all per-user experiment state before reloading for the new user: the activation timer,
     * marker, event provider, active experiment, suitable experiments, audience data, parameter
     * version and level. This reset runs before configActualization so the reload starts from
     * empty state rather than the previous user's.
     */
    private fun changeUser() {
        Logger.debug("[A/B-Test Module] changeUser called")

        taskService.activationTask.stopTask()
        remoteConfigService.clearUpdatedKeys()
        eventController.experimentMarker = null
        eventController.eventProvider = null

        involvedExpService.stopActiveExperiment()

        suitableExpService.removeAudienceCheckMarks()
        suitableExpService.clearTemporaryProcessedExperiments()
        suitableExpService.setSuitableExperiments(null)

        remoteConfigService.resetParametersVersion()
        remoteConfigService.createExperimentState()

        userConfigService.setCurrentUserLevel(null)
        suitableExpService.resetAudienceState()

        // Cleared here after the reset; resetActiveConfigData sets it back to true.
        remoteConfigService.resetConfigState = false

        configActualization()
    }

    /**
     * After requesting the AB config, a stored marker takes priority: it becomes the active
     * marker, its parameters are applied, and updateConfig runs only when a migration is needed.
     * Without a marker, a local search runs, and only if that finds nothing are parameters rebuilt
     * without a marker and event-driven search started.
     */
    private fun configActualization() {
        abTestConfigService.receiveABConfig()
        val needMigrateABTest = remoteConfigService.needMigrateABTest()
        val marker = involvedExpService.tryLoadExperimentMarker()
        if (marker != null) {
            eventController.experimentMarker = marker
            involvedExpService.activateExperimentMarker(marker)
            userConfigService.toRemoteConfigParameters(marker)
            if (needMigrateABTest) {
                updateConfig()
            }
        } else if (!trySearchLocalExperiment()) {
            userConfigService.toRemoteConfigParameters(null)
            startSearchExperiment()
        }
    }

    /**
     * Offer outcomes are not handled inside the callbacks; each is wrapped in a task and handed to
     * QueueManager.runIncoming, or passed as a prebuilt task object in the error case.
     */
    private fun offerCallBacks() {
        abTestConfigService.setOfferUpdate { involvedExperiments, suitableExperiments ->
            QueueManager.runIncoming(
                com.eltenix.analytics.internal.tasks.AppStartTaskIncoming(
                    this, involvedExperiments, suitableExperiments
                )
            )
        }
        abTestConfigService.setOfferNoConnection {
            QueueManager.runIncoming(
                com.eltenix.analytics.internal.tasks.AppStartTaskIncomingNoConnection(this)
            )
        }
        // No action is taken here; user changes are handled by the user service callback
        abTestConfigService.setOfferUserChanged { }
        abTestConfigService.setOfferError(com.eltenix.analytics.internal.tasks.AppStartTaskError)
    }

    /**
     * A received config becomes a queued ConfigTaskIncoming, while the no-connection case gets a
     * single prebuilt task bound to this instance.
     */
    private fun prepareBackendCallBacks() {
        abTestConfigService.setConfigUpdate { remoteConfig ->
            QueueManager.runIncoming(
                com.eltenix.analytics.internal.tasks.ConfigTaskIncoming(
                    this, remoteConfig
                )
            )
        }
        abTestConfigService.setConfigUpdateNoConnection(
            com.eltenix.analytics.internal.tasks.ConfigTaskIncomingNoConnection(
                this
            )
        )
    }

    /**
     * Buffered events are flushed first. Reporting is then paused and the provider removed, so no
     * further events trigger searches while offers are requested. The activation task's block is
     * the timeout path: it abandons the found experiments and restarts the search.
     */
    private fun processFoundExperiments(suitableExperiments: List<Long>) {
        Logger.info("[A/B-Test Module] Suitable experiment is found!")

        reportService.sendBufferedEvents()
        eventController.stopReportSending()
        eventController.eventProvider = null
        suitableExpService.setSuitableExperiments(suitableExperiments)

        abTestConfigService.receiveAbBackendOffers()

        taskService.activationTask.launchTask {
            timesUpOnActivatingFoundExperiment()
            restartSearchExperiment()
        }
    }

    /**
     * toDefaults is true only from resetConfig, reverting parameters to defaults rather than local
     * values. The marker is cleared before the provider is installed because
     * searchSuitableExperiment returns early while a marked experiment is found.
     */
    internal fun restartSearchExperiment(toDefaults: Boolean = false) {
        if (toDefaults) userConfigService.resetParametersToDefaults()
        else userConfigService.resetParametersToLocal()

        involvedExpService.clearExperimentMarker()
        eventController.experimentMarker = null
        eventController.eventProvider = { searchSuitableExperiment(it) }

        startReportSending()
    }

    /**
     * Results are acted on only while report sending is enabled, so a search made after a hit has
     * paused reporting does nothing. The triggering event, if any, is frozen; startReportSending
     * clears it later.
     */
    private fun searchSuitableExperiment(event: EventObject?) {
        if (involvedExpService.isMarkedExperimentFound()) return

        val suitableExperiments = suitableExpService.searchSuitableExperiments(event)
        if (eventController.isReportSendingEnable() && suitableExperiments.isNotEmpty()) {
            if (event != null) eventController.freezeEvent(event)
            processFoundExperiments(suitableExperiments)
        }
    }

    private fun servicesCallBacks() {
        userService.setLevelIsChanged { level ->
            if (suitableExpService.getAudienceStateLevel()?.let { it == level } != true) {
                userConfigService.setCurrentUserLevel(level)
                updateAudienceState(null)
                searchSuitableExperiment(null)
            }
        }

        userService.setUsersIdsForDelete {
            remoteConfigService.deleteRemoteDataForUsers(it)
        }

        peopleService.setPeopleCardIsChanged {
            updateAudienceState(null)
            searchSuitableExperiment(null)
        }

        // On the first receipt with a listener present, only the active config folder is renamed
        // for the active user. Every other case goes through the full changeUser reset.
        userService.setUserIsChanged { firstReceiving ->
            if (remoteConfigListener != null && firstReceiving) {
                val activeUserId = userService.getActiveUserId()
                val isDefaultUser = userService.isDefaultUser()
                Core.instance.remoteConfigStorage
                    .renameActiveConfigFolder(activeUserId, isDefaultUser)
            } else {
                changeUser()
            }
        }
    }

    /**
     * Clears the frozen event first, then re-enables sending, then flushes the buffered events.
     */
    internal fun startReportSending() {
        eventController.clearFreezedEvent()
        eventController.startReportSending()
        reportService.sendBufferedEvents()
    }

    /**
     * Refreshes the audience and runs one immediate search without an event, then installs the
     * provider so later events trigger searches.
     */
    internal fun startSearchExperiment() {
        updateAudienceState(null)
        searchSuitableExperiment(null)
        eventController.eventProvider = { searchSuitableExperiment(it) }
    }

    /**
     * Runs when the activation time expires. Any pending suitable experiments are marked
     * processed, and remote parameters not yet applied are written through updateConfig.
     */
    private fun timesUpOnActivatingFoundExperiment() {
        val suitableExperiments = suitableExpService.getSuitableExperiments()
        if (suitableExperiments.isNotEmpty()) {
            Logger.warning(
                "[A/B-Test Module] Involved experiments " +
                        "[${suitableExperiments.joinToString(", ")}] was cancelled.\n\tReason: time is over"
            )
            suitableExpService.markAsProcessed(suitableExperiments)
        }
        if (remoteConfigService.hasNotAppliedRemoteParameters()) {
            updateConfig()
        }
    }

    /**
     * Acts only when testing experiments are not to be cached. A stored marker that belongs to a
     * testing experiment is marked refused and cleared, so the later configActualization does not
     * resume it.
     */
    private fun tryClearTestExperiment() {
        if (!involvedExpService.isNeedCacheTestingExperiment()) {
            involvedExpService.tryLoadExperimentMarker()?.let { experimentMarker ->
                if (involvedExpService.isExperimentTesting(experimentMarker.idKey)) {
                    remoteConfigService.markAsRefused(listOf(experimentMarker.idKey))
                    involvedExpService.clearExperimentMarker()
                }
            }
        }
    }

    /**
     * Returns true only when local experiments exist and at least one matches the refreshed
     * audience; in that case processFoundExperiments has already started activation.
     */
    internal fun trySearchLocalExperiment(): Boolean {
        if (suitableExpService.hasLocalExperiments()) {
            updateAudienceState(null)
            val suitableExperiments = suitableExpService.searchSuitableExperiments(null)
            if (suitableExperiments.isNotEmpty()) {
                processFoundExperiments(suitableExperiments)
                return true
            }
        }
        return false
    }

    /**
     * Returns true whenever an active experiment has started, whether or not updateConfig actually
     * ran.
     */
    internal fun tryUpdateParametersOnActiveExperiment(): Boolean {
        if (involvedExpService.isActiveExperimentStarted()) {
            if (remoteConfigService.hasNotAppliedRemoteParameters()) {
                updateConfig()
            }
            return true
        }
        return false
    }

    /**
     * The session id and inProgress are fixed placeholders. The check marks are removed so every
     * experiment is re-evaluated against the new state.
     */
    internal fun updateAudienceState(backendUserData: UserData?) {
        // The same level feeds both People, as a Long, and AudienceLocalData.
        val currentUserLevel = userConfigService.getCurrentUserLevel()
        val people = People(
            level = currentUserLevel.toLong(),
            sessionId = 0L,
            parameters = peopleService.getParameters(true),
            inProgress = null
        )
        val localData = AudienceLocalData(
            screenInches = projectService.getDeviceResolution().screenInches,
            country = remoteConfigService.userProperties?.country,
            language = projectService.getDeviceConstants().language,
            level = currentUserLevel
        )
        // Check marks are removed before the new state is set, so every experiment is evaluated
        // against the new state.
        suitableExpService.removeAudienceCheckMarks()
        suitableExpService.updateActiveAudienceState(localData, people, backendUserData)
    }

    /**
     * Does nothing when there is no active user id. Otherwise it rebuilds the parameters without a
     * marker and reads the config and changed keys. It then clears the updated keys, stores the
     * config in memory and writes it for the active user before the listener sees the change.
     */
    internal fun updateConfig() {
        userService.getActiveUserId()?.let { activeUserId ->
            userConfigService.toRemoteConfigParameters(null)
            val newConfig = userConfigService.userConfig
            val changedKeys = userConfigService.changedConfigParams
            remoteConfigService.clearUpdatedKeys()

            Core.instance.remoteConfigStorage.updateNewConfig(newConfig)
            Core.instance.remoteConfigStorage
                .writeConfig(activeUserId, userService.isDefaultUser(), newConfig)

            remoteConfigListener?.let {
                val changedKeysList = changedKeys.map { (key, source) ->
                    DTDRemoteConfigChangeKey(key, source)
                }
                it.onChanged(DTDRemoteConfigUpdate(changedKeysList))
            }
        }
    }

    /**
     * When the experiment is expired, each experiment key is Remote if it is updated or among the
     * actual remote default keys, and Defaults otherwise. When it is not expired, the experiment
     * keys are dropped from the diff and never reported. The remaining updated keys become Remote
     * and deleted keys become Defaults, never overwriting earlier entries, so Remote wins for a
     * key that appears in both lists.
     */
    internal fun updateKeysWithActiveExperiment(
        experimentKeys: List<String>,
        remoteConfigDiff: RemoteConfigDiff,
        experimentIsExpired: Boolean
    ): MutableMap<String, DTDRemoteConfigSource> {
        val resultKeys = mutableMapOf<String, DTDRemoteConfigSource>()
        val diff = remoteConfigDiff.copy()

        if (experimentIsExpired) {
            val remoteKeys = remoteConfigService.getActualRemoteDefaultKeys()
            experimentKeys.forEach { key ->
                if (key in diff.updatedKeys || key in remoteKeys) {
                    resultKeys[key] = DTDRemoteConfigSource.Remote
                } else {
                    resultKeys[key] = DTDRemoteConfigSource.Defaults
                }
            }
        } else {
            // Example: experimentKeys [a, b], updated [a, c], deleted [b]. Not expired gives {c:
            // Remote}. Expired with no remote default keys gives a: Remote, b: Defaults and c:
            // Remote.
            experimentKeys.forEach { key ->
                diff.updatedKeys.remove(key)
                diff.deletedKeys.remove(key)
            }
        }

        diff.updatedKeys.forEach { key ->
            if (!resultKeys.containsKey(key)) {
                resultKeys[key] = DTDRemoteConfigSource.Remote
            }
        }
        diff.deletedKeys.forEach { key ->
            if (!resultKeys.containsKey(key)) {
                resultKeys[key] = DTDRemoteConfigSource.Defaults
            }
        }

        return resultKeys
    }

    /**
     * Parameters are rebuilt without a marker before being read, and the fixed user id string
     * stands in when there is no active user.
     */
    override fun getConfig(): UserRemoteConfig {
        userConfigService.toRemoteConfigParameters(null)
        return UserRemoteConfig(
            params = userConfigService.userConfig,
            userId = userService.getActiveUserId() ?: "dtd_empty_user",
            isDefault = userService.isDefaultUser()
        )
    }

    override fun prepareCallbacks() {
        userService.disableIdentifierRequests()
        prepareBackendCallBacks()
        offerCallBacks()
        servicesCallBacks()
    }

    /**
     * Marks the config as reset, deletes the active config and clears the updated keys; changeUser
     * later sets the flag back to false.
     */
    override fun resetActiveConfigData() {
        remoteConfigService.resetConfigState = true
        remoteConfigService.deleteActiveConfig()
        remoteConfigService.clearUpdatedKeys()
    }

    /**
     * A stored marker takes precedence, so only its experiment is marked processed; otherwise any
     * pending suitable experiments are. Either way the active experiment and timer stop, and
     * search restarts from default parameters.
     */
    override fun resetConfig() {
        val marker = involvedExpService.tryLoadExperimentMarker()
        val suitableExperiments = suitableExpService.getSuitableExperiments()
        if (marker != null) {
            suitableExpService.markAsProcessed(listOf(marker.idKey))
            Logger.warning("[A/B-Test Module] Involved experiment [${marker.idKey}] canceled!")
        } else if (suitableExperiments.isNotEmpty()) {
            suitableExpService.markAsProcessed(suitableExperiments)
            Logger.warning("[A/B-Test Module] Offer request aborted, suitable experiments [$suitableExperiments] canceled!")
        }
        involvedExpService.stopActiveExperiment()
        taskService.activationTask.stopTask()

        restartSearchExperiment(true)
    }

    /**
     * The test experiment is cleared and the configured level is set before configActualization,
     * so the marker lookup and audience state see both.
     */
    override fun startAbTestLogic(analyticsConfig: DTDAnalyticsConfiguration) {
        tryClearTestExperiment()
        userConfigService.setCurrentUserLevel(analyticsConfig.currentLevel)
        configActualization()
    }

    /**
     * The provider is reinstalled only when no marked experiment is found and none is installed,
     * leaving an existing provider untouched.
     */
    override fun startActivity() {
        isApplicationForeground = true
        if (!involvedExpService.isMarkedExperimentFound() && eventController.eventProvider == null) {
            eventController.eventProvider = { searchSuitableExperiment(it) }
        }
    }

    /**
     * If the activation timer is still valid, the pending activation is abandoned: the timer
     * stops, reporting resumes, suitable experiments are marked processed and the marker is
     * cleared. The provider is removed in every case.
     */
    override fun stopActivity() {
        isApplicationForeground = false

        if (taskService.activationTask.isTimeoutValid()) {
            taskService.activationTask.stopTask()
            startReportSending()
            suitableExpService.markAsProcessed(suitableExpService.getSuitableExperiments())
            involvedExpService.clearExperimentMarker()
        }

        eventController.eventProvider = null
    }
}
