/*
 * Encodes the restored subscription history for sending. In the json getter, each purchase string
 * is parsed into a nested JSON object, so the server receives objects, not strings. toString
 * prints the raw strings as a list.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONArray
import org.json.JSONObject

/**
 * The restored subscription history; each purchase is the text of a JSON object and is sent as
 * that object. timestamp is set at construction and is not compared.
 */
internal data class SubscriptionHistory(
    val level: Int,
    val sessionId: Long,
    val purchases: List<String>,
    val inProgress: List<String>?
) : IEncodable {

    override val code: String = "sbsr"

    val timestamp: Long = System.currentTimeMillis()

    override val json: String
        get() = JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("sessionId", sessionId)
            accumulate("level", level)
            val array = JSONArray()
            // Any purchase text that is not a valid JSON object makes JSONObject throw
            // JSONException, and json fails as a whole.
            purchases.forEach { array.put(JSONObject(it)) }
            // The purchases key is always written; an empty list gives [].
            accumulate("purchases", array)
            // Unlike purchases, inProgress is left out when it is null or empty.
            if (!inProgress.isNullOrEmpty()) {
                val inProgressArray = JSONArray()
                inProgress.forEach { inProgressArray.put(it) }
                accumulate("inProgress", inProgressArray)
            }
        }.toString()

    override fun toString(): String {
        return StringBuffer().apply {
            append("\n\t code: $code\n")
            append("\t timestamp: $timestamp\n")
            append("\t sessionId: $sessionId\n")
            append("\t level: $level\n")
            append("\t purchases: $purchases\n")
            if (!inProgress.isNullOrEmpty()) append("\t inProgress: $inProgress\n")
        }.toString()
    }
}
