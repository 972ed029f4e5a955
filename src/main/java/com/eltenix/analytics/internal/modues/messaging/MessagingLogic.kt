/*
 * Turns push-notification callbacks (open, receive, token) into analytics events. Each method
 * reads the current session id from the activity service and keeps it only while that service
 * reports a valid session. It adds the built event to the events service and then asks the shared
 * analytics proxy to send buffered events at once. Both services are fetched from the factory
 * once, at construction, and reused for every call.
 */
package com.eltenix.analytics.internal.modues.messaging

import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.domain.events.push.PushOpened
import com.eltenix.analytics.internal.domain.events.push.PushReceived
import com.eltenix.analytics.internal.domain.events.push.PushToken

internal class MessagingLogic(servicesFactory: IServicesFactory): IMessaging {

    private val eventsService = servicesFactory.getEventsService()
    private val activityService = servicesFactory.getActivityService()

    override fun pushOpened(timestamp: Long, pushId: Int, button: String?) {
        // The id is read first but used only if isValidSession returns true; otherwise the event
        // carries a null session.
        val sessionId = activityService.getSessionId()
        val pushOpened = PushOpened(
            timestamp = timestamp,
            sessionId = if (!activityService.isValidSession()) null else sessionId,
            pushId = pushId,
            button = button
        )

        // Added before the flush so the new event is already buffered when sending is requested.
        eventsService.addEvent(pushOpened)
        Core.instance.analyticsProxy.sendBufferedEvents()
    }

    override fun pushReceive(timestamp: Long, pushId: Int) {
        val sessionId = activityService.getSessionId()
        val pushReceived = PushReceived(
            timestamp = timestamp,
            sessionId = if (!activityService.isValidSession()) null else sessionId,
            pushId = pushId
        )

        eventsService.addEvent(pushReceived)
        Core.instance.analyticsProxy.sendBufferedEvents()
    }

    override fun pushToken(token: String, isAllowed: Boolean) {
        val sessionId = activityService.getSessionId()
        val pushToken = PushToken(
            sessionId = if (!activityService.isValidSession()) null else sessionId,
            token = token,
            isAllowed = isAllowed
        )

        eventsService.addEvent(pushToken)
        Core.instance.analyticsProxy.sendBufferedEvents()
    }
}
