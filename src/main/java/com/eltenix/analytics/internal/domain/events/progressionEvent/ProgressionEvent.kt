/*
 * Models a progression event for a session and level, with optional spent and earned resource
 * amounts keyed by name. The json getter writes a single object tagged with code, with the
 * parameters nested under their own key. toString gives a tab-indented text dump instead.
 */
package com.eltenix.analytics.internal.domain.events.progressionEvent

import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.domain.events.addToJson
import org.json.JSONObject

internal data class ProgressionEvent(
    val sessionId: Long,
    val level: Int,
    val name: String,
    val parameters: ProgressionParameter,
    val spent: Map<String, Long>? = null,
    val earned: Map<String, Long>? = null,
) : IEncodable {
    override val code = "pe"
    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it, and a copy gets
     * the time it was made.
     */
    val timestamp: Long = System.currentTimeMillis()
    override val json: String get() {
        val jsonObject = JSONObject()
        jsonObject.accumulate("code", code)
        jsonObject.accumulate("timestamp", timestamp)
        jsonObject.accumulate("sessionId", sessionId)

        jsonObject.accumulate("level", level)
        jsonObject.accumulate("name", name)

        val paramsJson = JSONObject()
        paramsJson.accumulate("success", parameters.success)
        // A null source or difficulty leaves out the key, because org.json removes a key when it
        // is put with a null value.
        paramsJson.accumulate("source", parameters.source)
        paramsJson.accumulate("difficulty", parameters.difficulty)
        parameters.duration?.run { paramsJson.accumulate("duration", this) }
        jsonObject.accumulate("parameters", paramsJson)

        addToJson("spent", spent, jsonObject)
        addToJson("earned", earned, jsonObject)
        return jsonObject.toString()
    }

    override fun toString(): String {
        // Inside run, this is the StringBuffer, so the closing toString returns the buffer's text
        // rather than calling this method again.
        return StringBuffer().run {
            append("\n\t code: $code\n")
            append("\t timestamp: $timestamp\n")
            append("\t sessionId: $sessionId\n")
            append("\t level: $level\n")
            append("\t name: $name\n")

            // Resource sections appear only for non-null, non-empty maps, and come before the
            // parameters, unlike the order in json.
            if (!spent.isNullOrEmpty()) {
                append("\t spent: \n")
                // map is used only for its appends; the list it returns is discarded.
                spent.map { append("\t\tresource: ${it.key} amount: ${it.value} \n") }
            }

            if (!earned.isNullOrEmpty()) {
                append("\t earned: \n")
                earned.map { append("\t\tresource: ${it.key} amount: ${it.value} \n") }
            }

            append("\t parameters:\n")
            append("\t\tsuccess: ${parameters.success} \n")
            parameters.duration?.run { append("\t\tduration: $this \n") }
            parameters.difficulty?.run { append("\t\tdifficulty: ${parameters.difficulty} \n") }
            parameters.source?.run { append("\t\tsource: ${parameters.source} \n") }
            return@run toString()
        }
    }
}
