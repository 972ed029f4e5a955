/*
 * Models a social-network connection event with code "sc" for a level and session, naming the
 * network as a string and carrying an optional inProgress list. The json getter writes code,
 * timestamp, level, sessionId and socialNetwork in that order. It adds inProgress only when the
 * list holds entries, and toString mirrors that layout. equals and hashCode use only the four
 * constructor fields.
 */
package com.eltenix.analytics.internal.domain.events.socialNetwork

import com.eltenix.analytics.internal.backend.HashHelper
import com.eltenix.analytics.internal.backend.LongHashMixer
import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONArray
import org.json.JSONObject

data class SocialConnect(
    val level: Int,
    val sessionId: Long,
    val socialNetwork: String,
    val inProgress: List<String>?,
) : IEncodable {

    override val code = "sc"
    /**
     * Set when the object is built and kept out of the constructor, so equality, hashing and
     * copy() all ignore it; a copy receives a new time.
     */
    val timestamp = System.currentTimeMillis()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SocialConnect) return false

        if (level != other.level) return false
        if (sessionId != other.sessionId) return false
        if (socialNetwork != other.socialNetwork) return false
        if (inProgress != other.inProgress) return false

        return true
    }

    override val json: String
        get() {
            val json = JSONObject()
            json.accumulate("code", code)
            json.accumulate("timestamp", timestamp)
            json.accumulate("level", level)
            json.accumulate("sessionId", sessionId)
            json.accumulate("socialNetwork", socialNetwork)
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
        // The hash starts from level alone, so level 3 gives 93, then folds in sessionId,
        // socialNetwork and the list hash in turn.
        var result = level * 31
        result = LongHashMixer.mix(sessionId, result, 31)
        result = HashHelper.hash(socialNetwork, result, 31)
        return result + (inProgress?.hashCode() ?: 0)
    }

    override fun toString(): String {
        val result = StringBuffer()
        result.append("\n\t code: $code\n")
        result.append("\t timestamp: $timestamp\n")
        result.append("\t level: $level\n")
        result.append("\t sessionId: $sessionId\n")
        result.append("\t socialNetwork: $socialNetwork\n")
        if (!inProgress.isNullOrEmpty()) result.append("\t inProgress: $inProgress\n")
        return result.toString()
    }
}
