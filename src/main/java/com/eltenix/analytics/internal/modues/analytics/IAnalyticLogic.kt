package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.internal.modues.observers.ILogicBroadcaster

/**
 * The analytics logic: the public API plus its start and the callbacks the observer listens to.
 */
internal interface IAnalyticLogic : IAnalytics, ILogicBroadcaster {
    fun applyAnalyticsConfiguration(validConfiguration: DTDAnalyticsConfiguration)
    fun prepareCallBacks()
    fun tryStartSDK()
    /**
     * Return the callbacks set through ILogicBroadcaster. Both are null when none is set.
     */
    fun getOnBackendIdentifiersUpdate(): ((Long) -> Unit)?
    fun getUserCounting(): ((Boolean) -> Unit)?
}
