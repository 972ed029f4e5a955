/*
 * Encodes a social network post and its reason for sending. The json getter builds a new
 * JSONObject on each read from fixed fields and a timestamp taken at construction. toString dumps
 * the same fields, one per tab-indented line. inProgress is included only when it has entries.
 */
package com.eltenix.analytics.internal.domain.events.socialNetwork

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONArray
import org.json.JSONObject

/**
 * A post to a social network with its reason. timestamp is set at construction and is not
 * compared.
 */
internal data class SocialPost(
    val level: Int,
    val sessionId: Long,
    val socialNetwork: String,
    val reason: String,
    val inProgress: List<String>?,
) : IEncodable {

    /**
     * The type is inferred as String; the value is the same for every instance.
     */
    override val code = "sp"

    /**
     * Being in the body, this is left out of equals and hashCode, and copy() sets a new time.
     */
    val timestamp = System.currentTimeMillis()

    /**
     * Unlike the payment events, level is written before sessionId. Each key is added once, so
     * accumulate acts as a plain put.
     */
    override val json: String
        get() {
            val json = JSONObject()
            json.accumulate("code", code)
            json.accumulate("timestamp", timestamp)
            json.accumulate("level", level)
            json.accumulate("sessionId", sessionId)
            json.accumulate("socialNetwork", socialNetwork)
            json.accumulate("reason", reason)
            // A null or empty list adds no inProgress key.
            if (!inProgress.isNullOrEmpty()) {
                val jsonArray = JSONArray()
                for (eventData in inProgress) {
                    jsonArray.put(eventData)
                }
                json.accumulate("inProgress", jsonArray)
            }
            return json.toString()
        }

    /**
     * Replaces the data-class toString with a multi-line dump that begins with a line break.
     */
    override fun toString(): String {
        val result = StringBuffer()
        result.append("\n\t code: $code\n")
        result.append("\t timestamp: $timestamp\n")
        result.append("\t level: $level\n")
        result.append("\t sessionId: $sessionId\n")
        result.append("\t socialNetwork: $socialNetwork\n")
        result.append("\t reason: $reason\n")
        if (!inProgress.isNullOrEmpty()) result.append("\t inProgress: $inProgress\n")
        return result.toString()
    }
}
