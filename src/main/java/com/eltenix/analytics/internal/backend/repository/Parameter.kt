package com.eltenix.analytics.internal.backend.repository

/**
 * Remote config parameter
 *
 * @property key parameter key
 * @property values parameter values
 */
internal data class Parameter(
    var key: String,
    var values: Map<String, Any>
)
