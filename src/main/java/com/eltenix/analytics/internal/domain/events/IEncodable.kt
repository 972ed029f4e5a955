package com.eltenix.analytics.internal.domain.events

import org.json.JSONObject

/**
 * An event that can be stored and sent: code names its kind, json is its encoded form.
 */
interface IEncodable {
    val code: String
    val json: String
}

/**
 * Writes a resource map (name to amount) under key as a JSON object. A null or empty map leaves the
 * key out.
 */
internal fun addToJson(key: String, map: Map<String, Long>?, json: JSONObject) {
    if (map.isNullOrEmpty()) return
    // accumulate turns an existing value under key into an array of both. It never overwrites.
    json.accumulate(key, getJson(map))
}

/**
 * The JSON object of a resource map, one key per resource name.
 */
internal fun getJson(map: Map<String, Long>): JSONObject {
    val json = JSONObject()
    // Each amount is put as a number. If names repeat in the map, only one entry exists.
    map.forEach { (name, amount) -> json.put(name, amount) }
    return json
}
