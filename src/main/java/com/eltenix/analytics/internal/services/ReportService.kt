/*
 * Turns stored events into report rows, one per user that has events, then tries to send every
 * stored report with its user's identifiers. A report is deleted only after the backend answers
 * Success, so failed ones are tried again on the next call. sendFlashEvent instead sends one event
 * at once without storing it. The removal methods delete reports for everyone or for given users.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.backend.repository.AnalyticsReport
import com.eltenix.analytics.internal.backend.repository.BackendMessage
import com.eltenix.analytics.internal.backend.repository.IBackendRepository
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.domain.events.reports.Report
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.EventController
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.SQLiteStorage
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Packs each user's stored events into a report row and sends the stored reports while tracking is
 * on and sending is not paused; a report that fails stays stored for the next send. The event
 * frozen while an A/B-test offer is pending stays stored, and packed events carry the experiment
 * that runs when they are packed.
 */
internal class ReportService(
    private val storage: SQLiteStorage,
    private val backendRepository: IBackendRepository,
    private val projectService: ProjectService,
    private val userService: UserService,
    private val eventsService: EventsService,
    private val eventController: EventController,
    private val appKey: String,
    private val identifiers: (User) -> Identifiers
) : IReportService {
    override var onReportSendAction: (() -> Unit)? = null

    override fun sendBufferedEvents() {
        // When it stops here, no reports are packed and the events stay in their table.
        if (!projectService.trackingAvailable || !eventController.isReportSendingEnable()) {
            Logger.debug("Report sending is paused")
            return
        }
        val users = userService.getAllUsers()
        users.forEach { user ->
            val events = eventsService.getEvents(user).filter { it.idKey != eventController.freezedEvent?.idKey }
            if (events.isEmpty()) return@forEach
            val uuid = UUID.randomUUID().toString()
            // While an experiment runs, each event gets an "experiment" object with its id and
            // group; otherwise the event JSON is used unchanged.
            val marker = eventController.experimentMarker?.let { JSONObject().put("id", it.idKey).put("group", it.group) }
            val eventsJson = events.map { event -> marker?.let { JSONObject(event.eventJson).put("experiment", it).toString() } ?: event.eventJson }
            // The report is written before its events are removed, so at each step the events are
            // in one of the two tables.
            storage.insert(TABLE, Report(userId = user.idKey, packagesJson = pack(uuid, eventsJson), uuid = uuid))
            eventsService.removeEvents(events)
        }
        var sent = false
        // This pass also covers reports from earlier calls. A report whose user is not among the
        // stored users is skipped and kept.
        storage.select(TABLE, Report.getColumnsTypes()).map { it as Report }.forEach { report ->
            val user = users.find { it.idKey == report.userId } ?: return@forEach
            if (send(report.packagesJson, user, report.uuid)) {
                storage.delete(TABLE, listOf(EventParam("_id", SqlValue.Long(report.idKey))))
                sent = true
            }
        }
        // The hook runs once per call, and only if at least one report was sent.
        if (sent) onReportSendAction?.invoke()
    }

    override fun sendFlashEvent(event: IEncodable) {
        val uuid = UUID.randomUUID().toString()
        // The result is not checked and nothing is stored, so a failed flash event is not tried
        // again; the tracking and pause checks are not applied here.
        send(pack(uuid, listOf(event.json)), userService.activeUser, uuid)
    }

    override fun removeAllReports() {
        storage.delete(TABLE)
    }

    override fun removeInactiveUsers(users: List<User>) {
        users.forEach { storage.delete(TABLE, listOf(EventParam("userId", SqlValue.Long(it.idKey)))) }
    }

    private fun pack(uuid: String, eventsJson: List<String>): String {
        val events = JSONArray()
        eventsJson.forEach { events.put(JSONObject(it)) }
        // The body is {"uuid": ..., "events": [...]}, with the same uuid that is passed to
        // sendAnalytics.
        return JSONObject().put("uuid", uuid).put("events", events).toString()
    }

    private fun send(packagesJson: String, user: User, uuid: String): Boolean {
        val result = backendRepository.sendAnalytics(appKey, BackendMessage(packagesJson, identifiers(user)), uuid)
        if (result == AnalyticsReport.Success) Logger.debug("Report [$uuid] sent")
        return result == AnalyticsReport.Success
    }

    private companion object {
        const val TABLE = "reports"
    }
}
