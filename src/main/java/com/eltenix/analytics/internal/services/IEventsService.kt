package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.IEncodable

/**
 * Stores events until they are packed into reports.
 */
internal interface IEventsService {
    /**
     * Called after an add once the stored events reach the config's eventsCountToSend.
     */
    var onFullStackAction: (() -> Unit)?

    /** Without a user, the event is stored for the active user. */
    fun addEvent(event: IEncodable, user: User? = null)
    fun removeAllEvents()
    fun removeInactiveUsers(users: List<User>)
}
