package com.eltenix.analytics.internal.services.purchases

import com.eltenix.analytics.internal.backend.ConfigEntry

/**
 * The subscription history mark.
 */
internal interface ISubscriptionService {
    /**
     * Whether the config asks to drop the history mark.
     */
    fun isHistoryNeedReset(config: ConfigEntry): Boolean
    fun resetHistoryMark()

    /** The stored mark that the subscription history was already sent. */
    fun isHistoryMarked(): Boolean
    fun markHistory()

    /** True when an auto payment with this order id was already sent. */
    fun isAutoPurchaseMarked(orderId: String): Boolean
    /**
     * Records the order id that isAutoPurchaseMarked looks for.
     */
    fun markAutoPurchase(orderId: String)
}
