package com.eltenix.analytics.internal.backend

/**
 * The backend was not reached or answered with an error; the request may be repeated.
 */
internal object ConfigNoConnection : BackendConfig()
