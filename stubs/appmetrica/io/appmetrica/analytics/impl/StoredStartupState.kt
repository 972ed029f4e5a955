// Stand-in for the outside library's type, written from its callers.
package io.appmetrica.analytics.impl

import org.json.JSONObject

/**
 * The stored startup state: string values kept as one JSON object; empty when nothing is stored.
 */
data class StoredStartupState(val values: Map<String, String> = emptyMap()) {

    fun toJson(): JSONObject = JSONObject(values)

    companion object {
        fun fromJson(json: JSONObject): StoredStartupState =
            StoredStartupState(json.keys().asSequence().associateWith { json.optString(it) })
    }
}
