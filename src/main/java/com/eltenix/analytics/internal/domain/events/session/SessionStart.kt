/*
 * Models the start of a session as an encodable event with code "ss". It carries when the session
 * began, which session and level it belongs to, and an optional list of strings under inProgress.
 * The json getter serialises it, and toString gives a tab-indented dump for logs. equals and
 * hashCode both cover all four constructor fields, timestamp included.
 */
package com.eltenix.analytics.internal.domain.events.session

import com.eltenix.analytics.internal.backend.LongHashMixer
import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONArray
import org.json.JSONObject

/**
 * timestamp defaults to the clock reading at construction, and copy() keeps the original value
 * unless a new one is passed.
 */
data class SessionStart(
    val timestamp: Long = System.currentTimeMillis(),
    val sessionId: Long,
    val level: Int,
    val inProgress: List<String>?,
) : IEncodable {

    override val code = "ss"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SessionStart) return false

        if (timestamp != other.timestamp) return false
        if (sessionId != other.sessionId) return false
        if (level != other.level) return false
        if (inProgress != other.inProgress) return false

        return true
    }

    override val json: String
        get() {
            val json = JSONObject()
            json.accumulate("code", code)
            json.accumulate("timestamp", timestamp)
            json.accumulate("sessionId", sessionId)
            json.accumulate("level", level)
            // Null and empty lists are both left out of the JSON, yet equals still tells them
            // apart.
            if (!inProgress.isNullOrEmpty()) {
                val jsonArray = JSONArray()
                for (eventData in inProgress) {
                    jsonArray.put(eventData)
                }
                json.accumulate("inProgress", jsonArray)
            }
            return json.toString()
        }

    override fun hashCode(): Int {
        var result = timestamp.hashCode() * 31
        result = LongHashMixer.mix(sessionId, result, 31)
        result = (level + result) * 31
        return result + (inProgress?.hashCode() ?: 0)
    }

    override fun toString(): String {
        val result = StringBuffer()
        result.append("\n\t code: $code\n")
        result.append("\t timestamp: $timestamp\n")
        result.append("\t sessionId: $sessionId\n")
        result.append("\t level: $level\n")
        if (!inProgress.isNullOrEmpty()) {
            result.append("\t inProgress: $inProgress\n")
        }
        return result.toString()
    }
}
