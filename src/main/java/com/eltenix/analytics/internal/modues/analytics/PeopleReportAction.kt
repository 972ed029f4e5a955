/*
 * Generates a people event with a false flag, then asks the report service to send buffered
 * events.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class PeopleReportAction(private val logic: AnalyticsLogic) : Function0<Unit> {
    override fun invoke() {
        logic.peopleService.generatePeopleEvent(false)
        logic.reportService.sendBufferedEvents()
    }

}
