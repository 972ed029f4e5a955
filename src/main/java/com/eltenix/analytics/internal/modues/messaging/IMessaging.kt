package com.eltenix.analytics.internal.modues.messaging

/**
 * Push notification events: token, received and opened.
 */
internal interface IMessaging {
    /**
     * Only button may be null.
     */
    fun pushOpened(timestamp: Long, pushId: Int, button: String?)
    fun pushReceive(timestamp: Long, pushId: Int)
    fun pushToken(token: String, isAllowed: Boolean)
}
