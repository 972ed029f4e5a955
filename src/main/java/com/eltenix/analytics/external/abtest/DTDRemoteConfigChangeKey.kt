/*
 * Pairs a config key with the source its value came from.
 */
package com.eltenix.analytics.external.abtest

public data class DTDRemoteConfigChangeKey(val key: String, val source: DTDRemoteConfigSource)
