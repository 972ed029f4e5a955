/*
 * Holds one custom event with its level, session, name, optional parameters and in-progress names.
 * json encodes it as JSON text and toString as indented log text.
 */
package com.eltenix.analytics.internal.domain.events.customEvent

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONArray
import org.json.JSONObject

internal data class CustomEvent(
    val level: Int,
    val sessionId: Long,
    val name: String,
    val parameters: Map<String, Any>? = null,
    val inProgress: List<String>?
) : IEncodable {

    override val code: String = "ce"
    /**
     * Set once at construction, so repeated json reads give the same timestamp. It is declared in
     * the body, so equals ignores it, and copy() stamps a new time.
     */
    val timestamp: Long = System.currentTimeMillis()

    /**
     * The JSON object is rebuilt on every read.
     */
    override val json: String get() {
        val jsonObj = JSONObject()
        // Every key here is new, so accumulate stores a single value rather than an array.
        jsonObj.accumulate("code", code)
        jsonObj.accumulate("timestamp", timestamp)
        jsonObj.accumulate("level", level)
        jsonObj.accumulate("sessionId", sessionId)
        jsonObj.accumulate("name", name)
        // A null or empty map omits the parameters key instead of sending an empty object.
        if (!parameters.isNullOrEmpty()) {
            val parametersJsonObj = JSONObject()
            for (parameter in parameters)
                // A repeated key would turn into a JSON array, but map keys are unique.
                parametersJsonObj.accumulate(parameter.key, parameter.value)
            jsonObj.accumulate("parameters", parametersJsonObj)
        }
        // A null or empty list leaves out inProgress entirely.
        if (!inProgress.isNullOrEmpty()) {
            val arrayInProgress = JSONArray()
            for (inProgressName in inProgress)
                arrayInProgress.put(inProgressName)
            jsonObj.accumulate("inProgress", arrayInProgress)
        }
        return jsonObj.toString()
    }

    override fun toString(): String {
        val stringBuilder = StringBuffer()
        stringBuilder.append("\n\t code: " + code + "\n")
        stringBuilder.append("\t timestamp: " + timestamp + "\n")
        stringBuilder.append("\t level: " + level + "\n")
        stringBuilder.append("\t sessionId: " + sessionId + "\n")
        stringBuilder.append("\t name: " + name + "\n")
        if (!parameters.isNullOrEmpty()) {
            stringBuilder.append("\t parameters: \n")
            // Empty keys are skipped only in this log text. json still sends them.
            parameters.forEach { entry ->
                if (entry.key.isNotEmpty()) {
                    stringBuilder.append("\t\tparameter key: " + entry.key + " value: " + entry.value + " \n")
                }
            }
        }
        if (!inProgress.isNullOrEmpty()) {
            // The list is printed through its own toString, in brackets.
            stringBuilder.append("\t inProgress: " + inProgress + "\n")
        }
        return stringBuilder.toString()
    }
}
