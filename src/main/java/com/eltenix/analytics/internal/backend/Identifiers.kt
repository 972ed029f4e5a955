package com.eltenix.analytics.internal.backend

/**
 * Ids sent as headers with every backend request; null ids are left out.
 */
internal data class Identifiers(
    val deviceId: String,
    val previousDeviceId: String? = null,
    val userId: String? = null,
    val previousUserId: String? = null,
    val eltenixId: Long? = null,
    val crossPlatformEltenixId: Long? = null,
    val eltenixIdTimestamp: Long? = null,
    val platformKey: String? = null
)
