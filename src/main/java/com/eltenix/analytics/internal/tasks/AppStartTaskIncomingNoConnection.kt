package com.eltenix.analytics.internal.tasks

import com.eltenix.analytics.internal.modues.abtest.AbTestLogic

/**
 * Retries the offer request after a lost connection, while the app is in the foreground.
 */
internal class AppStartTaskIncomingNoConnection(private val logic: AbTestLogic) : () -> Unit {
    /**
     * A failed check does nothing, and no later retry is scheduled from here.
     */
    override fun invoke() {
        // Offers are fetched only while the app is in the foreground and the activation timeout
        // has not passed.
        if (logic.isApplicationForeground && logic.taskService.activationTask.isTimeoutValid()) {
            logic.abTestConfigService.receiveAbBackendOffers()
        }
    }
}
