package com.eltenix.analytics.internal.backend.repository

/**
 * The backend asked not to repeat the identification request.
 */
internal object DoNotRetryBackendUserData : BackendUserData()
