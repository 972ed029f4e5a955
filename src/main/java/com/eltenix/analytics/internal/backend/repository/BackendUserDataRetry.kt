package com.eltenix.analytics.internal.backend.repository

/**
 * Retry sending data later
 */
internal data class BackendUserDataRetry(val retryAfter: Long): BackendUserData()
