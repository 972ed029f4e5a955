/*
 * Models an analytics event that reports the push token and whether push is allowed. Its json
 * getter builds a new JSONObject on each read, and toString gives a tab-indented listing.
 */
package com.eltenix.analytics.internal.domain.events.push

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONObject

/**
 * Event carrying the push token and whether push notifications are allowed, encoded as JSON.
 */
data class PushToken(
    override val code: String = "pt",
    val timestamp: Long = System.currentTimeMillis(),
    val sessionId: Long?,
    val token: String,
    val isAllowed: Boolean,
) : IEncodable {

    override val json: String get() {
        return JSONObject().also {
            it.accumulate("code", "pt")
            it.accumulate("timestamp", timestamp)
            // Unlike the opened and received events, sessionId is accumulated here with no null
            // check, and toString likewise prints it even when it is null.
            it.accumulate("sessionId", sessionId)
            it.accumulate("token", token)
            it.accumulate("isAllowed", isAllowed)
        }.toString()
    }

    override fun toString(): String {
        val sb = StringBuffer()
        sb.append("\n\t code: $code\n")
        sb.append("\t timestamp: $timestamp\n")
        sb.append("\t sessionId: $sessionId\n")
        sb.append("\t token: $token\n")
        sb.append("\t isAllowed: $isAllowed\n")


        return sb.toString()
    }
}
