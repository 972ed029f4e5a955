package com.eltenix.analytics.internal.platform

/**
 * Device facts that stay fixed while the app runs, as sent in DeviceInfo.
 */
internal data class DeviceConstants(
    val deviceVersionKey: String,
    val osKey: String,
    val manufacturer: String,
    val model: String,
    val timezoneOffset: Int,
    val isRooted: Boolean,
    val userAgent: String,
    val deviceType: Int,
    val androidId: String?,
    val odin: String?,
    val language: String
)
