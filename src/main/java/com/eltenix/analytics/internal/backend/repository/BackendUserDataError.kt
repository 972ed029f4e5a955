package com.eltenix.analytics.internal.backend.repository

/**
 * The answer could not be used.
 */
internal object BackendUserDataError : BackendUserData()
