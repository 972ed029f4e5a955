/*
 * Encodes a tutorial step the user reached. The json getter rebuilds the object on each read, and
 * toString prints the same fields.
 */
package com.eltenix.analytics.internal.domain.events.tutorial

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONArray
import org.json.JSONObject

/**
 * A tutorial step (num) the user reached. timestamp is set at construction and is not compared.
 */
internal data class Tutorial(
    val level: Int,
    val sessionId: Long,
    val num: Int,
    val inProgress: List<String>?
) : IEncodable {

    override val code: String = "tr"

    /**
     * Set once per instance and not part of equals; copy() gets the current time.
     */
    val timestamp: Long = System.currentTimeMillis()

    /**
     * Writes code, timestamp, sessionId, level and num. inProgress is added only when it is
     * non-empty.
     */
    override val json: String
        get() = JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("sessionId", sessionId)
            accumulate("level", level)
            accumulate("num", num)
            if (!inProgress.isNullOrEmpty()) {
                val array = JSONArray()
                inProgress.forEach { array.put(it) }
                accumulate("inProgress", array)
            }
        }.toString()

    /**
     * Overrides the data-class toString. Example line for step 3: "\t num: 3".
     */
    override fun toString(): String {
        return StringBuffer().apply {
            append("\n\t code: $code\n")
            append("\t timestamp: $timestamp\n")
            append("\t sessionId: $sessionId\n")
            append("\t level: $level\n")
            append("\t num: $num\n")
            if (!inProgress.isNullOrEmpty()) append("\t inProgress: $inProgress\n")
        }.toString()
    }
}
