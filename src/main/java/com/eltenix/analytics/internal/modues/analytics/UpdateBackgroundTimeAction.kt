/*
 * Asks the activity service, reached through the services factory, to update its last background
 * time.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class UpdateBackgroundTimeAction(private val logic: AnalyticsLogic) : Function0<Unit> {

    override fun invoke() {
        logic.servicesFactory.activityService.updateLastBackgroundTime()
    }
}
