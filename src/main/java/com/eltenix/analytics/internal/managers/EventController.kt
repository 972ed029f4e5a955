package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker

/**
 * Holds what the A/B tests set for the events: the experiment marker, the provider new events are
 * passed to, the report sending switch (on at start) and the event frozen while an offer is pending.
 */
internal class EventController : IEventController {
    private var experimentMarker: ExperimentMarker? = null
    private var eventProvider: ((EventObject) -> Unit)? = null
    /**
     * On from construction. Only stopReportSending turns it off.
     */
    private var reportSendingEnabled = true

    /**
     * Holds at most one event. Freezing another event replaces it silently.
     */
    var freezedEvent: EventObject? = null
        /**
         * Only freezeEvent and clearFreezedEvent change it.
         */
        private set

    override fun getExperimentMarker(): ExperimentMarker? = experimentMarker

    override fun setExperimentMarker(experimentMarker: ExperimentMarker?) {
        this.experimentMarker = experimentMarker
    }

    override fun getEventProvider(): ((EventObject) -> Unit)? = eventProvider

    override fun setEventProvider(eventProvider: ((EventObject) -> Unit)?) {
        // Null removes the provider.
        this.eventProvider = eventProvider
    }

    override fun isReportSendingEnable(): Boolean = reportSendingEnabled

    override fun startReportSending() {
        reportSendingEnabled = true
    }

    override fun stopReportSending() {
        reportSendingEnabled = false
    }

    override fun freezeEvent(event: EventObject) {
        freezedEvent = event
    }

    override fun clearFreezedEvent() {
        freezedEvent = null
    }
}
