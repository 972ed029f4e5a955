package com.eltenix.analytics.internal.modues.abtest

/**
 * Foreground callback for search offer request.
 */
internal class AbTestLogicOfferCallBacksClosure2x1(private val logic: AbTestLogic) : () -> Unit {
    override fun invoke() {
        // Offers are fetched only while the app is in the foreground and the activation timeout
        // has not passed.
        if (logic.isApplicationForeground && logic.taskService.activationTask.isTimeoutValid()) {
            logic.abTestConfigService.receiveAbBackendOffers()
        }
    }
}
