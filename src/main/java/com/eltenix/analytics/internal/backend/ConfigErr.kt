package com.eltenix.analytics.internal.backend

/**
 * The answer could not be used.
 */
internal object ConfigErr : BackendConfig()
