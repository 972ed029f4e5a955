/*
 * Holds remote parameters as a flat key-to-value map, built by parsing a JSON object string and
 * turned back into JSON text by toString. Parsing copies each top-level key with its raw value, so
 * nested objects and arrays stay as org.json values.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONException
import org.json.JSONObject

internal class RemoteParameters(var parameters: Map<String, Any?> = emptyMap()) {

    companion object {
        fun fromJson(remote: String): RemoteParameters {
            val parameters = RemoteParameters()
            try {
                val map = mutableMapOf<String, Any?>()
                val remoteJson = JSONObject(remote)
                val iterator = remoteJson.keys()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    val value = remoteJson.get(key)
                    map[key] = value
                }
                // The map is assigned only after every key is copied, so a failure never leaves a
                // partial map.
                parameters.parameters = map
            } catch (e: JSONException) {
                Logger.error("When trying to get json string from \n\t[RemoteParameters] class\nan Error has occurred:", e)
            }
            return parameters
        }
    }

    override fun toString(): String {
        val jsonParam = JSONObject()
        parameters.forEach { (key, value) ->
            jsonParam.accumulate(key, value)
        }
        return jsonParam.toString()
    }
}
