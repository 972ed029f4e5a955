package com.eltenix.analytics.internal.backend

import org.json.JSONObject

/**
 * SDK and application versions sent as the sdk body of a remote config request.
 */
data class Versions(
    val sdkVersion: String,
    val appVersion: String? = null,
    val appBuildVersion: String? = null
) {
    /**
     * Null versions are left out rather than written as JSON null, so the body carries only the
     * keys that are known.
     */
    val json: String
        get() {
            val json = JSONObject()
            json.put("sdkVersion", sdkVersion)
            appVersion?.let { json.put("appVersion", it) }
            appBuildVersion?.let { json.put("appBuildVersion", it) }
            return json.toString()
        }
}
