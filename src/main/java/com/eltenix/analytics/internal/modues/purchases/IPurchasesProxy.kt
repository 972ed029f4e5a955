package com.eltenix.analytics.internal.modues.purchases

/**
 * The purchase calls of [IPurchases], checked and queued, plus the hand-over of the logic.
 */
internal interface IPurchasesProxy : IPurchases {
    /**
     * Hands over the logic that the checked calls are passed to.
     */
    fun initialize(purchasesLogic: IPurchases)
}
