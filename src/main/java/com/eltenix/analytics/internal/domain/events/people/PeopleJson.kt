package com.eltenix.analytics.internal.domain.events.people

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private const val KEY = "key"
private const val TYPE = "type"
private const val VALUE = "value"

/**
 * The stored form of the card: a JSON array of {key, type, value} objects, so each value reads
 * back as the same kind (a whole number stays a LongValue, 2.0 stays a DoubleValue).
 */
internal fun json(properties: Map<String, PeopleParameter>): String {
    val array = JSONArray()
    // For example, {"age" to LongValue(30)} gives [{"key":"age","type":"long","value":30}]. A NaN
    // or infinite DoubleValue throws JSONException.
    properties.forEach { (key, parameter) ->
        val type = when (parameter) {
            is PeopleParameter.StringValue -> "string"
            is PeopleParameter.LongValue -> "long"
            is PeopleParameter.DoubleValue -> "double"
            is PeopleParameter.BooleanValue -> "boolean"
            is PeopleParameter.ListValue -> "list"
        }
        array.put(JSONObject().put(KEY, key).put(TYPE, type).put(VALUE, valueForJson(parameter)))
    }
    return array.toString()
}

/**
 * The changed keys as a JSON array of strings.
 */
internal fun json(changedKeys: List<String>): String = JSONArray(changedKeys).toString()

/**
 * Reads the stored form written by json(properties). Text that is empty or not such an array
 * gives an empty map, and entries of an unknown type are skipped.
 */
internal fun fromJson(json: String): MutableMap<String, PeopleParameter> {
    val properties = mutableMapOf<String, PeopleParameter>()
    // Only this parse is caught. A known type whose value cannot be read as that type throws
    // JSONException out of the function.
    val array = try {
        JSONArray(json)
    } catch (e: JSONException) {
        return properties
    }
    for (i in 0 until array.length()) {
        val entry = array.optJSONObject(i) ?: continue
        // Entries without a non-empty key are skipped, and a repeated key keeps the later entry.
        val key = entry.optString(KEY).takeIf { it.isNotEmpty() } ?: continue
        val parameter = when (entry.optString(TYPE)) {
            "string" -> PeopleParameter.StringValue(entry.getString(VALUE))
            "long" -> PeopleParameter.LongValue(entry.getLong(VALUE))
            "double" -> PeopleParameter.DoubleValue(entry.getDouble(VALUE))
            "boolean" -> PeopleParameter.BooleanValue(entry.getBoolean(VALUE))
            "list" -> entry.getJSONArray(VALUE).let { values ->
                PeopleParameter.ListValue((0 until values.length()).map { values.getString(it) })
            }
            else -> null
        } ?: continue
        properties[key] = parameter
    }
    return properties
}

/**
 * Reads the changed keys written by json(changedKeys). Empty or invalid text gives an empty list.
 */
internal fun getChangedKeys(keys: String): MutableList<String> {
    val array = try {
        JSONArray(keys)
    } catch (e: JSONException) {
        return mutableListOf()
    }
    return (0 until array.length()).map { array.getString(it) }.toMutableList()
}

/**
 * The card as sent in a People event: a JSON object of key to value, lists as JSON arrays, an
 * unset key as JSON null.
 */
internal fun jsonForSending(parameters: Map<String, PeopleParameter?>): JSONObject {
    val json = JSONObject()
    // put with null would drop the key, so an unset key is sent as JSONObject.NULL to keep it
    // present.
    parameters.forEach { (key, parameter) -> json.put(key, parameter?.let(::valueForJson) ?: JSONObject.NULL) }
    return json
}

/**
 * A list is wrapped in a JSONArray so it is written, and read back by getJSONArray, as a JSON
 * array.
 */
private fun valueForJson(parameter: PeopleParameter): Any =
    if (parameter is PeopleParameter.ListValue) JSONArray(parameter.list) else parameter.getValue()
