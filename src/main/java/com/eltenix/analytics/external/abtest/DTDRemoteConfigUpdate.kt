/*
 * Lists the config keys that changed, each with its value source.
 */
package com.eltenix.analytics.external.abtest

public data class DTDRemoteConfigUpdate(val keys: List<DTDRemoteConfigChangeKey>)
