/*
 * Stops activity tracking, or does nothing while the proxy holds no logic.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class EnterBackgroundAction(private val proxy: AnalyticsProxy) : () -> Unit {
    override fun invoke() {
        proxy.analyticsLogic?.stopActivity()
    }
}
