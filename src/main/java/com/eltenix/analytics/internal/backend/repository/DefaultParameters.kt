/*
 * Holds default AB test parameter values as a key-to-value map and converts them to and from JSON
 * object text. fromJson copies each top-level key of the parsed object into a new map, and
 * toString writes the map back through a fresh JSONObject.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * Default ABTests parameter values
 */
internal class DefaultParameters(var defaults: Map<String, Any> = emptyMap()) {
    override fun toString(): String {
        return with(JSONObject()){
            defaults.forEach {
                this.accumulate(it.key, it.value)
            }

            this.toString()
        }
    }

    companion object {
        fun fromJson(remote: String): DefaultParameters {
            val dp = DefaultParameters()
            try{
                val map = mutableMapOf<String, Any>()
                val json = JSONObject(remote)
                json.keys().forEach { key ->
                    map[key] = json.get(key)
                }
                // The map is assigned only after every key has been read, so a parse failure
                // leaves defaults at its initial empty map.
                dp.defaults = map
            } catch (ex: JSONException){
                Logger.error("When trying to get json string from \n\t[DefaultParameters] class\nan Error has occurred:", ex)
            }
            return dp
        }
    }
}
