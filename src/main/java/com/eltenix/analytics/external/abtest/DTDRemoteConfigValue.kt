package com.eltenix.analytics.external.abtest

/**
 * One remote config value with the source it came from.
 */
public data class DTDRemoteConfigValue(val value: Any, val source: DTDRemoteConfigSource)
