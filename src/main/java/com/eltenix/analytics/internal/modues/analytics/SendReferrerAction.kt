/*
 * Wraps an install referrer string in a Referral event tied to the captured session id, buffers
 * it, asks for buffered events to be sent, and marks the referrer as sent.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.domain.events.Referral

internal class SendReferrerAction(private val sessionId: Long, private val logic: AnalyticsLogic) : Function1<String, Unit> {
    override fun invoke(installReferrer: String) {
        val referral = Referral(
            sessionId = sessionId,
            source = installReferrer
        )
        logic.eventsService.addEvent(referral)
        logic.reportService.sendBufferedEvents()
        logic.projectService.setRefererSent(true)
    }
}
