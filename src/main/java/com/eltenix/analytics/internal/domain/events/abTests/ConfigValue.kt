package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource

/**
 * A remote config value with the source it came from.
 */
data class ConfigValue(val value: Any, val source: DTDRemoteConfigSource)
