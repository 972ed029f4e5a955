/*
 * Translates the SDK's public analytics calls into domain events and manages the user, level,
 * currency and session state behind them, using services obtained once from IServicesFactory. Most
 * calls build an event only while activityService has a session id, add it to eventsService, and
 * at key points flush through reportService after peopleService.generatePeopleEvent. Timer,
 * config, report-send and people-card hooks are attached only when prepareCallBacks runs; most of
 * them post action objects to QueueManager's incoming queue instead of doing the work inline. The
 * started flag and projectService.trackingAvailable together decide whether a call runs the full
 * startSDK sequence, resumes an activity, or is ignored.
 */
package com.eltenix.analytics.internal.modues.analytics

import android.content.Context

import com.eltenix.analytics.external.DTDTrackingStatus
import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.external.analytics.getAccrualType
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.AdImpression
import com.eltenix.analytics.internal.domain.events.Alive
import com.eltenix.analytics.internal.domain.events.CurrentBalance
import com.eltenix.analytics.internal.domain.events.DeviceInfo
import com.eltenix.analytics.internal.domain.events.LevelUp
import com.eltenix.analytics.internal.domain.events.Referral
import com.eltenix.analytics.internal.domain.events.TrackingStatus
import com.eltenix.analytics.internal.domain.events.correncyPayment.VirtualCurrencyPayment
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrual
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrualResource
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResource
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResourceType
import com.eltenix.analytics.internal.domain.events.customEvent.CustomEvent
import com.eltenix.analytics.internal.domain.events.progressionEvent.Location
import com.eltenix.analytics.internal.domain.events.progressionEvent.ProgressionEvent
import com.eltenix.analytics.internal.domain.events.progressionEvent.ProgressionParameter
import com.eltenix.analytics.internal.domain.events.session.SessionStart
import com.eltenix.analytics.internal.domain.events.session.UserEngagement
import com.eltenix.analytics.internal.domain.events.socialNetwork.SocialConnect
import com.eltenix.analytics.internal.domain.events.socialNetwork.SocialPost
import com.eltenix.analytics.internal.domain.events.tutorial.Tutorial
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.DTDPlatformOwner
import com.eltenix.analytics.internal.platform.AdvertisingIdResult
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.services.IActivityService
import com.eltenix.analytics.internal.services.IAnalyticsConfigService
import com.eltenix.analytics.internal.services.ICurrencyAccrualService
import com.eltenix.analytics.internal.services.IEventsService
import com.eltenix.analytics.internal.services.ILevelResourceService
import com.eltenix.analytics.internal.services.IPeopleService
import com.eltenix.analytics.internal.services.IProjectService
import com.eltenix.analytics.internal.services.IReportService
import com.eltenix.analytics.internal.services.ITimerService
import com.eltenix.analytics.internal.services.IUserService
import com.eltenix.analytics.internal.services.purchases.ISubscriptionService
import com.eltenix.analytics.internal.utils.IService
import com.eltenix.analytics.internal.utils.Service
import com.eltenix.analytics.internal.validator.Validator

import java.util.concurrent.locks.ReentrantLock

internal class AnalyticsLogic(internal val servicesFactory: IServicesFactory, private val context: Context) : IAnalyticLogic {
    /**
     * Each service is fetched from the factory once, at construction. The internal ones can also
     * be reached by the action objects that receive this instance.
     */
    internal val projectService: IProjectService = servicesFactory.getProjectService()
    private val userService: IUserService = servicesFactory.getUserService()
    internal val activityService: IActivityService = servicesFactory.getActivityService()
    private val analyticsConfigService: IAnalyticsConfigService = servicesFactory.getAnalyticsConfigService()
    private val currencyAccrualService: ICurrencyAccrualService = servicesFactory.getCurrencyAccrualService()
    internal val eventsService: IEventsService = servicesFactory.getEventsService()
    internal val reportService: IReportService = servicesFactory.getReportService()
    private val levelResourceService: ILevelResourceService = servicesFactory.getLevelResourceService()
    internal val timerService: ITimerService = servicesFactory.getTimerService()
    internal val peopleService: IPeopleService = servicesFactory.getPeopleService()
    internal val subscriptionService: ISubscriptionService = servicesFactory.getSubscriptionService()
    /**
     * Started on every startActivity call and stopped only when stopActivity ends a live activity.
     */
    private var sessionService: IService = Service(context.applicationContext)
    private val userChangeLock = ReentrantLock()

    /**
     * Becomes true only at the end of a completed startSDK. It blocks a second start, and
     * setTrackingAvailability uses it to choose between resuming and a full start.
     */
    private var started: Boolean = false

    /**
     * Receives the backend numeric identifier. forceUpdate invokes it directly, and the setter
     * also hands the same function to analyticsConfigService.
     */
    private var onBackendIdentifiersUpdate: ((Long) -> Unit)? = null

    /**
     * Only stored and returned here; nothing in this class invokes it.
     */
    internal var userCounting: ((Boolean) -> Unit)? = null

    /**
     * Does nothing without a live session or when no accruals are pending. Callers run it before
     * changing level, switching user or stopping, so the pending amounts are reported at the level
     * and session in which they were collected.
     */
    internal fun addCurrencyAccrual() {
        val sessionId = activityService.sessionId ?: return

        if (currencyAccrualService.isContainsCurrencyAccrual)
            prepareCurrencyAccrualEvent(sessionId, userService.userLevel)
    }

    /**
     * Used at start-up to flush accruals left over for every stored user, in ascending sessionId
     * order. A user with no sessionId or no last-created time is skipped, and that user's
     * resources stay stored.
     */
    private fun addSavedCurrencyAccrualResources() {
        userService.getAllUsers()
            .sortedBy { it.sessionId }
            .forEach { user ->
                val sessionId = user.sessionId ?: return@forEach
                // The stored time becomes the event timestamp, so the event is dated when the
                // resources were recorded rather than at start-up.
                val timestamp = currencyAccrualService.getLastCreatedTime(user) ?: return@forEach

                prepareCurrencyAccrualEvent(sessionId, user.level, timestamp, user)
            }
    }

    /**
     * A config update is not applied inline. It is queued as an ApplyConfigAction, so it runs in
     * turn with the other incoming work.
     */
    private fun prepareConfigCallback() {
        analyticsConfigService.onSdkConfigUpdate = { value: ConfigEntry ->
            QueueManager.runIncoming(
                ApplyConfigAction(this, value)
            )
        }
    }

    /**
     * Reads earned and bought totals sized to the project's currency count; a null user means the
     * active user. For example, with user = null and correctionTimestamp = null, the event keeps
     * its default timestamp and is charged to the active user.
     */
    private fun prepareCurrencyAccrualEvent(sessionId: Long, currentLevel: Int, correctionTimestamp: Long? = null, user: User? = null) {
        val numberOfCurrencies = projectService.numberOfCurrencies
        val earnedResources = currencyAccrualService.getEarnedResources(numberOfCurrencies, user)
        val boughtResources = currencyAccrualService.getBoughtResources(numberOfCurrencies, user)
        val currencyAccrual = CurrencyAccrual(currentLevel, boughtResources, earnedResources, sessionId)

        if (correctionTimestamp != null) {
            currencyAccrual.timestamp = correctionTimestamp
        }
        // Resources are removed only after their event is added, so the next accrual event does
        // not report the same amounts again.
        if (user != null) {
            eventsService.addEvent(currencyAccrual, user)
            currencyAccrualService.removeResources(user)
        } else {
            eventsService.addEvent(currencyAccrual)
            currencyAccrualService.removeResourcesForActiveUser()
        }
    }

    private fun preparePeopleCardCallback() {
        // Clearing the card flushes through sendBufferedEvents, which generates the people event
        // with false. Filling custom params generates it with true before flushing.
        peopleService.onClearedCard = { sendBufferedEvents() }
        peopleService.onFilledCustomParams = {
            peopleService.generatePeopleEvent(true)
            reportService.sendBufferedEvents()
        }
    }

    private fun prepareReportSendCallback() {
        // Each report-send request becomes a queued ReportSendAction rather than a direct send.
        reportService.onReportSendAction = { QueueManager.runIncoming(ReportSendAction(this)) }
    }

    private fun prepareTimersCallback() {
        // sendAlive queues its own work, while the other ticks are wrapped in action objects. A
        // full stack in eventsService flushes at once, without waiting for a timer.
        timerService.onAliveTimerTick = { sendAlive() }
        timerService.onCurrencyAccrualTimerTick = { QueueManager.runIncoming(CurrencyAccrualAction(this)) }
        timerService.onRequestTimerTick = { QueueManager.runIncoming(PeopleReportAction(this)) }
        timerService.onActivityTimerTick = { QueueManager.runIncoming(UpdateBackgroundTimeAction(this)) }
        eventsService.onFullStackAction = {
            Logger.debug("There are enough events for dispatching")
            reportService.sendBufferedEvents()
        }
    }

    /**
     * Drops every pending event, report, level resource and accrual resource. It is used when
     * tracking is turned off, so nothing collected earlier is sent later.
     */
    private fun removeEventsAndResources() {
        eventsService.removeAllEvents()
        reportService.removeAllReports()
        levelResourceService.removeAllResources()
        currencyAccrualService.removeAllResources()
    }

    internal fun removeInactiveUsers() {
        removeUsers(userService.getInactiveUsers())
    }

    private fun removeUsers(users: List<User>) {
        // An empty list returns before any logging or service call.
        if (users.isEmpty())
            return

        // A user without an id contributes an empty string, both to the log and to the list of
        // config folders to remove.
        val ids = users.map { it.userId ?: "" }
        Logger.debug("Remove inactive users [${ids.joinToString(",")}]")

        // Each service purges its own data for the same list, and the remote config folders go
        // last, by id.
        userService.removeInactiveUsersData(users)
        eventsService.removeInactiveUsers(users)
        currencyAccrualService.removeInactiveUsers(users)
        levelResourceService.removeInactiveUsers(users)
        reportService.removeInactiveUsers(users)
        peopleService.removeInactiveUsers(users)
        Core.instance.remoteConfigStorage.removeInactiveConfigFolders(ids)
    }

    private fun sendAlive() {
        // Runs on the incoming queue. It is skipped when Validator excludes its event code or when
        // there is no session. Alive goes out as a flash event and does not wait in the event
        // buffer.
        QueueManager.runIncoming {
            if (!Validator.isExcluded("al", null)) {
                activityService.sessionId?.let {
                    reportService.sendFlashEvent(Alive(sessionId = it))
                }
            }
        }
    }

    private fun sendDeviceInfo() {
        // Nothing is built when Validator excludes this event code.
        if (Validator.isExcluded("di", null))
            return

        val deviceConstants = projectService.deviceConstants
        val deviceResolution = projectService.deviceResolution
        val advertisingId = projectService.advertisingId
        val deviceIdentifiers = projectService.deviceIdentifiers

        // Defaults to limited tracking with no token. Only an AdvertisingIdResult.AdvertisingId
        // supplies real values.
        var limitAdTrackingEnabled = true
        var token: String? = null
        if (advertisingId is AdvertisingIdResult.AdvertisingId) {
            limitAdTrackingEnabled = advertisingId.isLimitAdTrackingEnabled
            token = advertisingId.token
        }

        val event = DeviceInfo(
                osVersion = deviceConstants.deviceVersionKey,
                os = deviceConstants.osKey,
                displayPpi = deviceResolution.screenDPI,
                displayResolution = deviceResolution.screenResolution,
                displayDiagonal = deviceResolution.screenInches,
                manufacturer = deviceConstants.manufacturer,
                model = deviceConstants.model,
                timeZoneOffset = deviceConstants.timezoneOffset,
                rooted = if (deviceConstants.isRooted) 1 else 0,
                isLimitAdTrackingEnabled = limitAdTrackingEnabled,
                userAgent = deviceConstants.userAgent,
                advertisingId = token,
                uuid = deviceIdentifiers.uuid,
                deviceType = deviceConstants.deviceType
        )
        // Android id and instance id are attached only when the platform owner is not
        // DTDPlatformOwner.Other.
        if (projectService.deviceOwner != DTDPlatformOwner.Other) {
            event.androidId = deviceConstants.androidId
            event.instanceId = deviceConstants.odin
        }

        eventsService.addEvent(event)
    }

    private fun sendReferrer() {
        // Skipped when its event code is excluded or the referrer was already sent. Without a
        // session, nothing is requested.
        if (Validator.isExcluded("rf", null) || projectService.isRefererSent) return
        activityService.sessionId?.let {
            // The referrer lookup gets a SendReferrerAction carrying the current session id, so
            // the result is tied to that session.
            projectService.getReferrerData(
                    SendReferrerAction(sessionId = it, logic = this)
            )
        }
    }

    /**
     * Order matters. Saved accruals and device info are queued before startActivity adds
     * SessionStart. The referrer and people event follow, then one flush, then the validator
     * update, the config request and the identifier handling.
     */
    private fun startSDK() {
        if (started) {
            Logger.error("The SDK is already running!")
            return
        }
        // An activity that is already active means startActivity ran before the SDK started; the
        // start is refused and started stays false.
        if (activityService.isActive) {
            Logger.error("Activity cannot be launched before the SDK starts!")
            return
        }
        addSavedCurrencyAccrualResources()
        sendDeviceInfo()
        startActivity()
        sendReferrer()
        peopleService.generatePeopleEvent(true)
        reportService.sendBufferedEvents()
        projectService.updateValidator()
        analyticsConfigService.receiveAnalyticsConfig()
        // When usable ElteNix ids are already stored, forceUpdate reports the local one at once.
        // Otherwise, or when a reset is needed, they are requested from the backend.
        if (userService.isIdentifierRequestsEnable) {
            if (userService.hasElteNixIds() && !userService.needResetElteNixIds())
                forceUpdate()
            else
                analyticsConfigService.receiveUserBackendIds()
        }
        // started is set only after a full start. The early returns leave it as it was.
        started = true
    }

    /** Public methods - IAnalyticLogic implementation */

    override fun adImpression(network: String, revenue: Double, placement: String?, unit: String?) {
        // Silently dropped without a session.
        activityService.sessionId?.let {
            val adImpression = AdImpression(
                    sessionId = it,
                    network = network,
                    revenue = revenue,
                    "sdk",
                    placement = placement,
                    unit = unit,
                    inProgress = userService.getInProgressData())
            eventsService.addEvent(adImpression)
        }
    }

    /**
     * Acts only on a change of state. A disabled SDK that gets Enable sets the flag and adds
     * TrackingStatus(true). An enabled SDK that gets Disable purges data, stops timers, clears the
     * flag and invalidates the backend ids. Neither branch starts or stops the activity.
     */
    override fun applyAnalyticsConfiguration(validConfiguration: DTDAnalyticsConfiguration) {
        val trackingAvailability = validConfiguration.trackingAvailability
        if (!projectService.trackingAvailable && trackingAvailability == DTDTrackingStatus.Enable) {
            projectService.trackingAvailable = true
            eventsService.addEvent(TrackingStatus(true))
        }
        if (projectService.trackingAvailable && trackingAvailability == DTDTrackingStatus.Disable) {
            removeEventsAndResources()
            timerService.stopTimers()
            projectService.trackingAvailable = false
            analyticsConfigService.invalidateUserBackendIds()
        }
        // The level is applied whenever present, whatever the tracking state.
        validConfiguration.currentLevel?.let { setCurrentLevel(it) }
    }

    /**
     * Records the amount twice: as a level resource feeding the totals on the next LevelUp, and as
     * an accrual resource with its source feeding the periodic CurrencyAccrual event. Both types
     * derive from accrualType.value.
     */
    override fun currencyAccrual(currencyName: String, currencyAmount: Int, source: String, accrualType: DTDAccrualType) {
        levelResourceService.addLevelResource(
            LevelResource(
                type = LevelResourceType.fromLong(accrualType.value),
                name = currencyName,
                amount = currencyAmount.toLong()
            )
        )

        val resource = CurrencyAccrualResource(
            type = getAccrualType(accrualType.value),
            name = currencyName,
            amount = currencyAmount.toLong(),
            source = source
        )
        currencyAccrualService.addCurrencyAccrual(resource)
    }

    override fun currentBalance(balances: Map<String, Long>) {
        val sessionId = activityService.sessionId ?: return
        // CurrentBalance is sent once per session for the active user. setUserId clears the mark
        // for a counted, non-default user.
        if (userService.isBalanceSentForActiveUser) {
            Logger.warning("The CurrentBalance event is already sent, in this game session", null)
            return
        }
        val currentBalance = CurrentBalance(sessionId, balances, userService.userLevel)
        eventsService.addEvent(currentBalance)
        userService.changeCurBalanceSentMark(true)
    }

    override fun customEvent(eventName: String, parameters: Map<String, Any>) {
        // Dropped without a session. Otherwise it carries the active user's level and in-progress
        // data.
        activityService.sessionId?.let {
            val customEvent = CustomEvent(inProgress = userService.getInProgressData(), level = userService.userLevel, sessionId = it, name = eventName, parameters = parameters)
            eventsService.addEvent(customEvent)
        }
    }

    override fun finishProgressionEvent(eventName: String, parameters: DTDFinishProgressionEventParameters) {
        val location = userService.getLocation()
        // Finishing needs a started location whose name equals eventName; otherwise it only logs.
        if (location == null) {
            Logger.warning("Progression event can't be finished!\n\tDoesn't have any started progression events", null)
            return
        } else if (location.name != eventName) {
            Logger.warning("Progression event can't be finished!\n\tStarted progression event name is [${location.name}]\n\tCurrent event name is [${eventName}]", null)
            return
        }

        activityService.sessionId?.let {
            val currentTime = System.currentTimeMillis()
            var duration = parameters.duration
            // No explicit duration: measure it from the location start, in whole seconds
            if (duration <= 0)
                // For example, a location started 12,300 ms earlier gives 12.3 s, rounded up to
                // 13. A positive duration passed in is used as it is.
                duration = Math.ceil((currentTime - location.timestamp).toDouble() / 1000).toInt()
            val progress = ProgressionParameter(
                    success = parameters.successfulCompletion,
                    duration = if (duration == 0) null else duration,
                    difficulty = location.difficulty,
                    source = location.source
            )
            val progressionEvent = ProgressionEvent(
                    sessionId = it,
                    level = userService.userLevel,
                    name = eventName,
                    parameters = progress,
                    spent = parameters.spent,
                    earned = parameters.earned
            )
            eventsService.addEvent(progressionEvent)

            // Progression completion triggers an immediate people event and flush, and only then
            // is the location cleared.
            peopleService.generatePeopleEvent(false)
            reportService.sendBufferedEvents()

            // Nothing is cleared without a session, so the location stays open until a later
            // finish succeeds.
            userService.clearLocation(false)
            Logger.info("The ProgressionEvent: [$eventName] is finished")
        }
    }

    override fun forceUpdate() {
        val deviceIdentifiers = projectService.deviceIdentifiers

        // Invalid identifiers, or no registered callback, make this a no-op.
        if (deviceIdentifiers.isValid)
            onBackendIdentifiersUpdate?.invoke(deviceIdentifiers.eltenixId)
    }

    override fun getActiveUserId(): String? = userService.getActiveUserId()

    /**
     * Exposes the boolean counting state as 1 or 0.
     */
    override fun getCountingFlag(): Int = if (projectService.isUserCounting) 1 else 0

    override fun getCurrentLevel(completionHandler: ((Int) -> Unit)) {
        completionHandler(userService.userLevel)
    }

    override fun getCustomEventParamsCount(): Int = projectService.paramsCount()

    override fun getDeviceId(completionHandler: (String) -> Unit) = completionHandler(projectService.deviceIdentifiers.deviceIdentifier)

    override fun getObfuscatedAccountId(completionHandler: (String) -> Unit) = completionHandler(projectService.obfuscatedAccountId)

    override fun getOnBackendIdentifiersUpdate(): ((Long) -> Unit)? = onBackendIdentifiersUpdate

    override fun getSDKVersion(completionHandler: (String) -> Unit) = completionHandler(projectService.sdkVersion)

    override fun getTrackingAvailability(completionHandler: (Boolean) -> Unit) = completionHandler(projectService.trackingAvailable)

    override fun getUserCounting(): ((Boolean) -> Unit)? = userCounting

    /**
     * With no active user the handler still runs, with an empty string.
     */
    override fun getUserId(completionHandler: (String) -> Unit) {
        userService.getActiveUserId()?.let {
            completionHandler(it)
            return
        }

        completionHandler("")
    }

    /**
     * Users without an id are left out. The value is 1 for the default user and 0 otherwise, and
     * for a repeated id the last entry wins in toMap.
     */
    override fun getUsersData(): Map<String, Int> = userService.getAllUsers().mapNotNull { user ->
        user.userId?.let { it to if (user.isDefaultUser) 1 else 0 }
    }.toMap()

    override fun levelUp(level: Int, balances: Map<String, Long>) {
        // Without a session, the level is stored only while tracking is disabled; with tracking
        // on, the call is ignored.
        val sessionId = activityService.sessionId
        if (sessionId == null) {
            if (!projectService.trackingAvailable) {
                userService.userLevel = level
            }
            return
        }
        // Pending accruals are flushed first, so they are reported at the old level.
        addCurrencyAccrual()
        val levelUp = LevelUp(
                level = level,
                sessionId = sessionId,
                balance = balances,
                inProgress = userService.getInProgressData())

        // Spent, earned and bought totals are attached only for a single-step rise. From level 4
        // to 5 they are included; from 4 to 7, or any drop, they are left out.
        if (level == userService.userLevel + 1) {
            val numberOfCurrencies = projectService.numberOfCurrencies
            levelUp.spent = levelResourceService.getSpendResources(numberOfCurrencies)
            levelUp.earned = levelResourceService.getEarnedResources(numberOfCurrencies)
            levelUp.bought = levelResourceService.getBoughtResources(numberOfCurrencies)
        }
        // After the event is queued and flushed, level resources and accruals for the active user
        // are cleared, so the next level starts from zero.
        userService.resourceAggregation(true)
        userService.userLevel = level
        eventsService.addEvent(levelUp)
        peopleService.generatePeopleEvent(false)
        reportService.sendBufferedEvents()
        levelResourceService.removeResourcesForActiveUser()
        currencyAccrualService.removeResourcesForActiveUser()
    }

    override fun prepareCallBacks() {
        // None of the timer, config, report or people hooks fire until this has run.
        prepareTimersCallback()
        prepareConfigCallback()
        prepareReportSendCallback()
        preparePeopleCardCallback()
    }

    override fun referrer(utmData: Map<DTDReferralProperty, String>) {
        // Sent at most once. The flag is set only after a Referral is added, so a call without a
        // session leaves it unset and can be repeated.
        if (projectService.isRefererSent) {
            Logger.info("The referrer has been sent")
            return
        }

        activityService.sessionId?.let {
            val referral = Referral(
                    sessionId = it,
                    source = utmData[DTDReferralProperty.Source],
                    campaign = utmData[DTDReferralProperty.Campaign],
                    content = utmData[DTDReferralProperty.Content],
                    medium = utmData[DTDReferralProperty.Medium],
                    term = utmData[DTDReferralProperty.Term]
            )
            eventsService.addEvent(referral)
            peopleService.generatePeopleEvent(false)
            reportService.sendBufferedEvents()
            projectService.isRefererSent = true
        }
    }

    override fun replaceUserId(fromUserId: String, toUserId: String) {
        // The checks run in order: the source user must exist, the target must differ from the
        // device id, and source and target must differ.
        val oldUser = userService.getAllUsers().find { it.userId == fromUserId }
        if (oldUser == null) {
            Logger.warning("The userId: [$fromUserId] not found!\n\tReplace not possible!", null)
            return
        }

        val deviceIdentifier = projectService.deviceIdentifiers.deviceIdentifier
        if (toUserId == deviceIdentifier) {
            Logger.warning("The toUserId matches the device ID [$deviceIdentifier]!\n\tReplace not possible!", null)
            return
        }

        if (fromUserId == toUserId) {
            Logger.warning("The fromUserId is equal to the toUserId [$toUserId]!\n\tReplace not possible!", null)
            return
        }

        val oldActiveId = userService.getActiveUserId()
        val toUser = userService.getAllUsers().find { it.userId == toUserId}
        // An existing target user is deleted. If it was the active user, the source is activated
        // first so the active user is not the one being removed.
        toUser?.let {
            if (oldActiveId == toUserId)
                userService.activateUser(fromUserId)
            removeUsers(listOf(it))
        }

        // The stored config is renamed only when neither id was active.
        if (oldActiveId != fromUserId && oldActiveId != toUserId) {
            Core.instance.remoteConfigStorage.renameConfig(fromUserId, toUserId)
        }

        userService.replaceUserId(oldUser, toUserId)

        val changedMessage = "User: [$fromUserId] renamed to [$toUserId]"
        // Backend ids are requested when the renamed user has none and tracking is on.
        val needToForce = userService.isIdentifierRequestsEnable && !userService.hasElteNixIds() && projectService.trackingAvailable
        if (needToForce)
            analyticsConfigService.receiveUserBackendIds()

        // For a counted, non-default user, a change of active id clears the open progression
        // location.
        val isCurrentUser = (!userService.isDefaultUser && projectService.isUserCounting)
        if (isCurrentUser && oldActiveId != userService.getActiveUserId())
            userService.clearLocation(true)

        Logger.info(changedMessage)

        // When the active user was involved, device info and the buffered events are sent for the
        // new id.
        if (oldActiveId == fromUserId || oldActiveId == toUserId) {
            sendDeviceInfo()
            sendBufferedEvents()
        }
    }

    /**
     * The people event is generated before every flush, so it goes out in the same batch.
     */
    override fun sendBufferedEvents() {
        peopleService.generatePeopleEvent(false)
        reportService.sendBufferedEvents()
    }

    override fun setCurrentLevel(currentLevel: Int) {
        val userId = userService.getActiveUserId()
        // On a real change, accruals are flushed at the old level, buffered events sent, and level
        // resources dropped. Setting the same level only stores it and logs.
        if (currentLevel != userService.userLevel) {
            addCurrencyAccrual()
            reportService.sendBufferedEvents()
            levelResourceService.removeResourcesForActiveUser()
            userService.resourceAggregation(false)
        }

        userService.userLevel = currentLevel
        Logger.info("Set level [$currentLevel] for user [${userId ?: ""}]")
    }

    override fun setOnBackendIdentifiersUpdate(value: ((Long) -> Unit)?) {
        // Both stores get the same function, so local and backend identifier updates reach one
        // callback.
        onBackendIdentifiersUpdate = value
        analyticsConfigService.onIdentifiersUpdate = value
    }

    override fun setTrackingAvailability(value: Boolean) {
        // Repeating the current value changes nothing, except that enabling again adds another
        // TrackingStatus(true).
        if (projectService.trackingAvailable == value) {
            Logger.info("Tracking status is already ${if (value) "Enable" else "Disable"}")
            if (value)
                eventsService.addEvent(TrackingStatus(true))

            return
        }
        if (value) {
            // The flag is set before startSDK or startActivity, because startActivity does nothing
            // while tracking is off.
            projectService.trackingAvailable = value
            eventsService.addEvent(TrackingStatus(true))
            // Once started, enabling resumes the activity and re-requests config and ids. Before
            // that, it performs the whole start.
            if (started) {
                reportService.sendBufferedEvents()
                startActivity()
                analyticsConfigService.receiveAnalyticsConfig()
                analyticsConfigService.receiveUserBackendIds()
            } else {
                startSDK()
            }
        } else {
            // Disabling purges stored data first, then stopActivity may add UserEngagement and
            // flush. TrackingStatus(false) is added and flushed next, and the flag is cleared only
            // after these sends.
            removeEventsAndResources()
            stopActivity()
            eventsService.addEvent(TrackingStatus(false))
            sendBufferedEvents()
            projectService.trackingAvailable = value
            analyticsConfigService.invalidateUserBackendIds()
        }
    }

    override fun setUserCounting(userCounting:  ((Boolean) -> Unit)?) {
        this.userCounting = userCounting
    }

    override fun setUserId(newUserId: String) {
        val oldUserId = userService.getActiveUserId()
        // Nothing happens when there is no active user.
        oldUserId?.let { old ->
            if (old == newUserId) {
                Logger.warning("The current userId is equal to the new userId [$newUserId]!", null)
                return
            }

            if (newUserId == projectService.deviceIdentifiers.deviceIdentifier) {
                Logger.warning("The userId matches the deviceId [$newUserId]!\n\tSetting up a userId is not possible", null)
                return
            }

            // An empty id while the default user is active is rejected.
            if (userService.isDefaultUser && newUserId.isEmpty()) {
                Logger.warning("The current user is already a default user", null)
                return
            }

            if (!userService.isDefaultUser && projectService.isUserCounting) {
                userService.changeCurBalanceSentMark(false)
            }

            // For a counted, non-default user, switching ends the old session and starts a new
            // one: accruals are flushed and the activity stopped before activation, then the
            // location is cleared and device info and a fresh session are sent for the new user.
            // Otherwise the user is only activated.
            if (!userService.isDefaultUser && projectService.isUserCounting) {
                addCurrencyAccrual()
                stopActivity()
                userService.activateUser(newUserId)
                userService.clearLocation(true)
                sendDeviceInfo()
                startActivity()
                reportService.sendBufferedEvents()
            } else {
                userService.activateUser(newUserId)
            }

            Logger.info("The userId [$oldUserId] changed to [${userService.getActiveUserId() ?: ""}]!", null)
            if (userService.isDefaultUser)
                Logger.debug("Default user activated!")

            // Backend ids are requested when the new user has none and tracking is on.
            val needToForce = userService.isIdentifierRequestsEnable && !userService.hasElteNixIds() && projectService.trackingAvailable
            if (needToForce)
                analyticsConfigService.receiveUserBackendIds()
        }
    }

    override fun socialNetworkConnect(socialNetwork: String) {
        // Dropped without a session.
        activityService.sessionId?.let {
            val socialConnect = SocialConnect(
                    level = userService.userLevel,
                    sessionId = it,
                    socialNetwork = socialNetwork,
                    inProgress = userService.getInProgressData())
            eventsService.addEvent(socialConnect)
        }
    }

    override fun socialNetworkPost(socialNetwork: String, reason: String) {
        // Dropped without a session; otherwise the reason is sent with the active user's level.
        activityService.sessionId?.let {
            val socialPost = SocialPost(
                    level = userService.userLevel,
                    sessionId = it,
                    socialNetwork = socialNetwork,
                    reason = reason,
                    inProgress = userService.getInProgressData())
            eventsService.addEvent(socialPost)
        }
    }

    override fun startActivity() {
        // The session service starts even when the activity is already active.
        sessionService.startSessionService()
        if (activityService.isActive) return
        if (projectService.trackingAvailable) {
            Logger.debug("Start activity")
            // SessionStart is added only when a new activity actually started. Its sessionId
            // doubles as timestamp.
            if (activityService.startActivity())
                activityService.sessionId?.let {
                    val sessionId = it
                    val sessionStart = SessionStart(sessionId = sessionId,
                            timestamp = sessionId,
                            level = userService.userLevel,
                            inProgress = userService.getInProgressData())
                    eventsService.addEvent(sessionStart)
                    reportService.sendBufferedEvents()
                }
            // Timers start whenever tracking is on, even if no new activity was started.
            timerService.startTimers()
        } else {
            Logger.info("SDK not active!\n\t Tracking status is Disable!")
        }
    }

    override fun startProgressionEvent(eventName: String, parameters: DTDStartProgressionEventParameters) {
        // Needs no session. The location is kept by userService until finishProgressionEvent
        // matches it by name.
        val location = Location(
                name = eventName,
                source = parameters.source,
                difficulty = parameters.difficulty
        )
        userService.activateLocation(location)
    }

    /**
     * Does nothing unless an activity is active. Accruals and the people event are produced before
     * stopping, so they belong to the ending session.
     */
    override fun stopActivity() {
        if (activityService.isActive) {
            Logger.debug("Stop activity")
            addCurrencyAccrual()

            peopleService.generatePeopleEvent(false)

            // The session id is read before stopActivity, since the stopped activity no longer has
            // a session to read it from.
            val sessionId = activityService.sessionId
            val sessionLength = activityService.stopActivity()

            if (sessionId != null && sessionLength != null) {
                // UserEngagement is added only for a positive length; a length of zero is logged
                // and skipped.
                if (sessionLength > 0) {
                    val userEngagement = UserEngagement(sessionId = sessionId,
                            level = userService.userLevel,
                            length = sessionLength,
                            inProgress = userService.getInProgressData())
                    eventsService.addEvent(userEngagement)
                } else {
                    Logger.debug("The user engagement event was not generated, session length is zero")
                }
            }
            reportService.sendBufferedEvents()
            timerService.stopTimers()
            sessionService.stopSessionService()
        }
    }

    override fun tryStartSDK() {
        // With tracking off, only TrackingStatus(false) is sent as a flash event and started stays
        // false.
        if (projectService.trackingAvailable) {
            startSDK()
        } else {
            reportService.sendFlashEvent(TrackingStatus(false))
            Logger.info("SDK not active!\n\tTracking status is Disable!")
        }
    }

    override fun tutorial(step: Int) {
        val sessionId = activityService.sessionId

        // Each tutorial step is sent once per user, and only during a session. markTutorialStep
        // records it after the event is added.
        if (sessionId != null && !userService.isTutorialStepMarked(step)) {
            val tutorial = Tutorial(
                    level = userService.userLevel,
                    sessionId = sessionId,
                    num = step,
                    inProgress = userService.getInProgressData()
            )
            eventsService.addEvent(tutorial)
            userService.markTutorialStep(step)
            return
        }

        Logger.warning("Tutorial step [$step] is already used")
    }

    override fun virtualCurrencyPayment(purchaseId: String, purchaseType: String, purchaseAmount: Int, resources: Map<String, Int>) {
        // Without a session nothing is recorded, not even the spent level resources.
        val sessionId = activityService.sessionId ?: return
        val level = userService.userLevel

        // Each currency is recorded as a Spent level resource for the next LevelUp, and its amount
        // is widened to Long for the event map.
        val map = resources.entries
            .associate { (currencyName, value) ->
                levelResourceService.addLevelResource(
                        LevelResource(
                                type = LevelResourceType.Spent,
                                name = currencyName,
                                amount = value.toLong()
                        )
                )
                currencyName to value.toLong()
            }
            .toMap()

        val payment = VirtualCurrencyPayment(
                level = level,
                sessionId = sessionId,
                amount = purchaseAmount,
                currentBalance = map,
                resource = purchaseType,
                itemId = purchaseId,
                inProgress = userService.getInProgressData()
        )
        eventsService.addEvent(payment)
    }
}
