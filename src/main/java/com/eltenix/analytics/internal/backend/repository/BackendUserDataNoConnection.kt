package com.eltenix.analytics.internal.backend.repository

/**
 * The answer could not be read; the request may be repeated.
 */
internal object BackendUserDataNoConnection : BackendUserData()
