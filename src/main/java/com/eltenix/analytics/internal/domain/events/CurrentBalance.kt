/*
 * Captures a session's level and an optional map of resource amounts, and encodes them as JSON
 * tagged cb and as indented text.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONObject

internal data class CurrentBalance(
    val sessionId: Long,
    val balance: Map<String, Long>? = null,
    val level: Int
) : IEncodable {
    override val code: String = "cb"
    /**
     * Created with the object and excluded from equals and hashCode; copy() takes a fresh time.
     */
    val timestamp: Long = System.currentTimeMillis()

    override val json: String
        get() {
            val cbEvent = JSONObject()
            cbEvent.accumulate("code", code)
            cbEvent.accumulate("timestamp", timestamp)
            cbEvent.accumulate("sessionId", sessionId)
            cbEvent.accumulate("level", level)
            // The balance map, which may be null, is handed to the addToJson helper together with
            // its key and the object being filled.
            addToJson("balance", balance, cbEvent)
            return cbEvent.toString()
        }

    override fun toString(): String {
        val sb = StringBuffer()

        sb.append("\n\t code: $code\n")
        sb.append("\t timestamp: $timestamp\n")
        sb.append("\t sessionId: $sessionId\n")
        sb.append("\t level: $level\n")
        // Null and empty maps both print no balance header; a map {gold=5} adds the line resource:
        // gold amount: 5.
        if (!balance.isNullOrEmpty()) {
            sb.append("\t balance: \n")
            balance?.forEach {
                sb.append("\t\tresource: ${it.key} amount: ${it.value} \n")
            }
        }
        return sb.toString()
    }
}
