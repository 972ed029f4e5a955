/*
 * Restarts the request and alive timers only when tracking is available and the activity service
 * reports being active; otherwise it does nothing.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class ReportSendAction(private val logic: AnalyticsLogic) : () -> Unit {
    override fun invoke() {
        val trackingAvailable = logic.projectService.getTrackingAvailable()
        if (trackingAvailable && logic.activityService.isActive()) {
            logic.timerService.resetRequestTimer()
            logic.timerService.resetAliveTimer()
        }
    }
}
