package com.eltenix.analytics.internal.platform

/**
 * The device's advertising id with its limit-ad-tracking flag, or NoAdvertisingId when none could
 * be read.
 */
internal sealed class AdvertisingIdResult {
    data class AdvertisingId(val token: String, val isLimitAdTrackingEnabled: Boolean) : AdvertisingIdResult()
    /**
     * An object, so every failed read shares this one instance.
     */
    object NoAdvertisingId : AdvertisingIdResult()
}
