/*
 * Models a push-received analytics event, like the opened event but without a button. Its json
 * getter rebuilds the JSON text on every read, and toString lists the fields one per line.
 */
package com.eltenix.analytics.internal.domain.events.push

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONObject

/**
 * Event for a received push notification, encoded as JSON.
 */
data class PushReceived(
    override val code: String = "pr",
    val timestamp: Long = System.currentTimeMillis(),
    val sessionId: Long?,
    val pushId: Int,
) : IEncodable {

    override val json: String get() {
        return JSONObject().also {
            it.accumulate("code", code)
            it.accumulate("timestamp", timestamp)
            // A null sessionId is left out of the JSON entirely rather than written, and toString
            // skips it the same way.
            sessionId?.let { sessionId -> it.accumulate("sessionId", sessionId) }
            it.accumulate("pushId", pushId)
        }.toString()
    }

    override fun toString(): String {
        val sb = StringBuffer()
        sb.append("\n\t code: $code\n")
        sb.append("\t timestamp: $timestamp\n")
        sessionId?.let { sb.append("\t sessionId: $sessionId\n") }
        sb.append("\t pushId: $pushId\n")


        return sb.toString()
    }
}
