package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.IEncodable

/**
 * Packs the stored events into reports and sends them.
 */
internal interface IReportService {
    var onReportSendAction: (() -> Unit)?

    fun sendBufferedEvents()
    fun sendFlashEvent(event: IEncodable)
    fun removeAllReports()
    fun removeInactiveUsers(users: List<User>)
}
