/*
 * Holds user details for the backend and serializes them as JSON with locale, levelId and
 * osVersion.
 */
package com.eltenix.analytics.internal.backend

import org.json.JSONObject

data class BackendUserCard(
    val locale: String,
    var levelId: Int,
    val osVersion: String
) {

    /**
     * Built on each read, so it reflects the current mutable levelId.
     */
    val json: String
        get() {
            val json = JSONObject()
            json.accumulate("locale", locale)
            json.accumulate("levelId", levelId)
            json.accumulate("osVersion", osVersion)
            return json.toString()
        }


}
