package com.eltenix.analytics.external.analytics

import com.eltenix.analytics.external.DTDTrackingStatus

/**
 * Settings an app passes at initialization: the tracking status to apply and, when set, the
 * user's current level.
 */
public class DTDAnalyticsConfiguration {
    public var trackingAvailability: DTDTrackingStatus = DTDTrackingStatus.Default
    /**
     * Read when Core applies this configuration at initialization, before the SDK is started.
     */
    public var currentLevel: Int? = null
}
