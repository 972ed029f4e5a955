package com.eltenix.analytics.internal.platform

/**
 * The screen's density, resolution and diagonal in inches, as sent in DeviceInfo.
 */
internal data class DeviceResolution(
    val screenDPI: Int,
    val screenResolution: String,
    val screenInches: Double
)
