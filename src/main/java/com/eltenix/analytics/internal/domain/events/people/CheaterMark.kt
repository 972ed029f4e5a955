/*
 * Records a per-session level and cheater flag as an IEncodable event and serializes it to a JSON
 * string tagged with its fixed code. Equality and hashing cover only sessionId, level and cheater.
 */
package com.eltenix.analytics.internal.domain.events.people

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONObject

data class CheaterMark(val sessionId: Long, val level: Int, val cheater: Boolean): IEncodable {

    override val code: String = "ch"
    /**
     * This is set when the object is built, so copy() gets a fresh time. It is left out of equals
     * and hashCode, so marks made at different moments can still be equal.
     */
    val timestamp: Long = System.currentTimeMillis()

    override val json: String
        get() {
            val obj = JSONObject()
            with(obj) {
                accumulate("code", code)
                accumulate("timestamp", timestamp)
                accumulate("sessionId", sessionId)
                accumulate("level", level)
                accumulate("cheater", cheater)
            }
            return obj.toString()
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is CheaterMark) return false

        if (sessionId != other.sessionId) return false
        if (level != other.level) return false
        if (cheater != other.cheater) return false

        return true
    }

    /**
     * For example, sessionId 1, level 2 and cheater true give 31*1+2 = 33, then 31*33+1 = 1024.
     */
    override fun hashCode(): Int {
        var result = sessionId.hashCode()
        result = 31 * result + level
        result = 31 * result + (if (cheater) 1 else 0)
        return result
    }

    override fun toString(): String {
        return StringBuffer()
            .append("\n\t code: $code\n")
            .append("\t timestamp: $timestamp\n")
            .append("\t sessionId: $sessionId\n")
            .append("\t level: $level\n")
            .append("\t cheater: $cheater\n")
            .toString()
    }

}
