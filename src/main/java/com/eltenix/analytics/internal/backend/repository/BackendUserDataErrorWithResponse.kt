package com.eltenix.analytics.internal.backend.repository

/**
 * Saved status code and message from backend
 */
internal data class BackendUserDataErrorWithResponse(val response: Int, val message: String?): BackendUserData()
