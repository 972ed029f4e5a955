package com.eltenix.analytics.internal.modues.messaging

/**
 * The messaging API as callers meet it, before and after initialize hands it the logic.
 */
internal interface IMessagingProxy : IMessaging {
    /**
     * Hands over the logic that the IMessaging calls are passed to.
     */
    fun initialize(messagingLogic: IMessaging)
}
