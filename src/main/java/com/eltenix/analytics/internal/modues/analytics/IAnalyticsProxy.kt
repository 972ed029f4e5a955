package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository

/**
 * The analytics API as callers meet it, before and after initialize hands it the logic.
 */
internal interface IAnalyticsProxy : IAnalytics {
    /**
     * The URL getters also answer through a callback.
     */
    fun getCustomUrl(value: (String) -> Unit)
    fun getProxyUrl(value: (String) -> Unit)
    fun setCustomUrl(value: String)
    fun setProxyUrl(value: String)
    /**
     * This takes IAnalytics, not IAnalyticLogic, so any implementation of the API can be plugged
     * in.
     */
    fun initialize(analyticsLogic: IAnalytics, lifecycleRepository: ILifecycleRepository)
}
