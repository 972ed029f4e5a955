/*
 * Builds the remote config request body, nesting the versions and user card JSON under sdkBody and
 * userCard.
 */
package com.eltenix.analytics.internal.backend

import org.json.JSONObject

data class RemoteConfigRequestData(
    val sdkBody: Versions,
    val userCard: BackendUserCard
) {
    val json: String
        get() {
            val json = JSONObject()
            // Parsing the string back nests it as an object rather than an escaped string.
            json.accumulate("sdkBody", JSONObject(sdkBody.json))
            json.accumulate("userCard", JSONObject(userCard.json))
            return json.toString()
        }

}
