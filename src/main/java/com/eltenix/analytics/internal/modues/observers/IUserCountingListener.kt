package com.eltenix.analytics.internal.modues.observers

/**
 * Told 1 for a counted user and 0 otherwise.
 */
internal interface IUserCountingListener {
    /**
     * This is an Int, unlike the Boolean callback from IAnalyticLogic.getUserCounting.
     */
    fun onChanged(value: Int)
}
