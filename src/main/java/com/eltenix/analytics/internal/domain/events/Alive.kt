/*
 * Records a session id with its creation time and serializes them as a three-field JSON object
 * tagged al, or as indented text.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONObject

internal data class Alive(
    val sessionId: Long
):IEncodable {
    override val code: String = "al"
    /**
     * Set when the object is built, outside the constructor, so two Alive values with the same
     * session id are equal even when their timestamps differ.
     */
    val timestamp: Long = System.currentTimeMillis()

    override val json: String get() {
        return JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("sessionId", sessionId)
        }.toString()
    }

    override fun toString(): String {
        return StringBuffer().apply {
            append("\n\t code: $code\n")
            append("\t timestamp: $timestamp\n")
            append("\t sessionId: $sessionId\n")
        }.toString()
    }
}
