package com.eltenix.analytics.internal.backend

/**
 * The settings the backend gave.
 */
internal data class ConfigSuccess(val config: ConfigEntry) : BackendConfig()
