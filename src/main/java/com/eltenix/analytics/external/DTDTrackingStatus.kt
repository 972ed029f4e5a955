package com.eltenix.analytics.external

/**
 * Tracking availability an app asks for in its configuration; Default keeps the stored state.
 */
public enum class DTDTrackingStatus {
    /**
     * The configuration's initial value, so a configuration left untouched keeps the stored
     * tracking state.
     */
    Default,
    Enable,
    Disable
}
