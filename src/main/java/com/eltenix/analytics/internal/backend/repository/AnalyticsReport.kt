/*
 * Two-state outcome that sendAnalytics returns for each report submission attempt.
 */
package com.eltenix.analytics.internal.backend.repository

internal sealed class AnalyticsReport {
    object Error: AnalyticsReport()
    object Success: AnalyticsReport()
}
