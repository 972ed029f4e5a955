package com.eltenix.analytics.internal.managers

/**
 * Who provides the device's platform services: Google, or some other vendor.
 */
internal enum class DTDPlatformOwner {
    Google,
    /**
     * Covers every owner other than Google. There is no finer split.
     */
    Other
}
