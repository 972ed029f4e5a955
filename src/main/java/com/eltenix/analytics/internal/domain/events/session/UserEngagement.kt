/*
 * Models an engagement report with code "ue": a session, a level, a length and an optional
 * inProgress list. The json getter encodes it and toString dumps it for logs. timestamp is taken
 * at construction and sits outside the constructor, so equals and hashCode ignore it. Two reports
 * that differ only in time compare equal.
 */
package com.eltenix.analytics.internal.domain.events.session

import com.eltenix.analytics.internal.backend.LongHashMixer
import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONArray
import org.json.JSONObject

data class UserEngagement(
    val sessionId: Long,
    val level: Int,
    val length: Long,
    val inProgress: List<String>?,
) : IEncodable {

    override val code = "ue"
    /**
     * As a body property it is left out of copy() and componentN, so a copy gets a fresh clock
     * reading.
     */
    val timestamp = System.currentTimeMillis()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UserEngagement) return false

        if (sessionId != other.sessionId) return false
        if (level != other.level) return false
        if (length != other.length) return false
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
            json.accumulate("length", length)
            // An empty list is dropped just like null, so the key appears only when there are
            // entries.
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
        // Example: sessionId 5 hashes to 5, giving 155; level 1 then yields (1 + 155) * 31 = 4836
        // before length is mixed in.
        var result = sessionId.hashCode() * 31
        result = (level + result) * 31
        result = LongHashMixer.mix(length, result, 31)
        return result + (inProgress?.hashCode() ?: 0)
    }

    override fun toString(): String {
        val result = StringBuffer()
        result.append("\n\t code: $code\n")
        result.append("\t timestamp: $timestamp\n")
        result.append("\t sessionId: $sessionId\n")
        result.append("\t level: $level\n")
        result.append("\t length: $length\n")
        if (!inProgress.isNullOrEmpty()) {
            result.append("\t inProgress: $inProgress\n")
        }
        return result.toString()
    }
}
