/*
 * Models a push-opened analytics event. Its json getter builds a fresh JSONObject on each read,
 * and its toString gives a tab-indented debug listing. Both leave out sessionId and button when
 * they are null.
 */
package com.eltenix.analytics.internal.domain.events.push

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONObject

/**
 * Event for an opened push notification, encoded as JSON.
 */
data class PushOpened(
    override val code: String = "po",
    val timestamp: Long = System.currentTimeMillis(),
    val sessionId: Long?,
    val pushId: Int,
    val button: String? = null
) : IEncodable {

    override val json: String get() {
        // Each key is accumulated only once on a new object, so every value stays a single value
        // and never turns into an array.
        return JSONObject().also {
            it.accumulate("code", code)
            it.accumulate("timestamp", timestamp)
            sessionId?.let { sessionId -> it.accumulate("sessionId", sessionId) }
            it.accumulate("pushId", pushId)
            button?.let { button -> it.accumulate("button", button) }
        }.toString()
    }

    /**
     * Multi-line debug text that skips null fields, matching json.
     */
    override fun toString(): String {
        val sb = StringBuffer()
        sb.append("\n\t code: $code\n")
        sb.append("\t timestamp: $timestamp\n")
        sessionId?.let { sb.append("\t sessionId: $sessionId\n") }
        sb.append("\t pushId: $pushId\n")
        button?.let { sb.append("\t button: $button\n") }


        return sb.toString()
    }
}
