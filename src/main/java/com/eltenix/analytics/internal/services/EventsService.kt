/*
 * Stores each tracked event as an EventObject row for a user and hands it to the controller's
 * event provider. It signals onFullStackAction once the stored count reaches the configured send
 * threshold. Events are read per user and removed per row id, and an inactive user's events are
 * deleted user by user.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IEventController
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.SQLiteStorage
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * Stores the events in the events table while tracking is on, and passes each to the A/B tests'
 * event provider.
 */
internal class EventsService(
    private val storage: SQLiteStorage,
    private val projectService: ProjectService,
    private val userService: UserService,
    private val eventController: IEventController
) : IEventsService {
    override var onFullStackAction: (() -> Unit)? = null

    override fun addEvent(event: IEncodable, user: User?) {
        // With tracking off, nothing is stored or forwarded and the threshold is not checked.
        if (!projectService.trackingAvailable) {
            Logger.debug("Tracking is disabled, the event [${event.code}] is dropped")
            return
        }
        val eventObject = EventObject(userId = (user ?: userService.activeUser).idKey, code = event.code, eventJson = event.json)
        storage.insert(TABLE, eventObject)
        Logger.debug("Event added: $event")

        eventController.eventProvider?.invoke(eventObject)
        // The count covers the whole table, for all users; with eventsCountToSend at 100, every
        // add while 100 or more rows remain calls onFullStackAction again.
        if (storage.count(TABLE) >= projectService.config.eventsCountToSend)
            onFullStackAction?.invoke()
    }

    override fun removeAllEvents() {
        storage.delete(TABLE)
    }

    override fun removeInactiveUsers(users: List<User>) {
        users.forEach { storage.delete(TABLE, listOf(EventParam("userId", SqlValue.Long(it.idKey)))) }
    }

    /** The user's stored events, oldest first. */
    fun getEvents(user: User): List<EventObject> =
        storage.select(TABLE, EventObject.getColumnsTypes(), listOf(EventParam("userId", SqlValue.Long(user.idKey))))
            .map { it as EventObject }

    fun removeEvents(events: List<EventObject>) {
        // Deleting by row id removes only the given rows, so events of the same user stored after
        // they were read are kept.
        events.forEach { storage.delete(TABLE, listOf(EventParam("_id", SqlValue.Long(it.idKey)))) }
    }

    private companion object {
        const val TABLE = "events"
    }
}
