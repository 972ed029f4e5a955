/*
 * Encodes a purchase made with in-game currencies. The json getter builds a fresh object on each
 * read. It writes the item, its kind and the amount, then hands currentBalance to addToJson to add
 * under "currentBalance". toString lists the same fields with one line per balance entry.
 * timestamp is fixed at construction.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.domain.events.addToJson
import org.json.JSONArray
import org.json.JSONObject

/**
 * A purchase of an item (itemId) of the kind resource, for amount, paid with the currencies in
 * currentBalance (currency name to amount). timestamp is set at construction and is not compared.
 */
internal data class VirtualCurrencyPayment(
    val level: Int,
    val sessionId: Long,
    val amount: Int,
    val currentBalance: Map<String, Long>,
    val resource: String,
    val itemId: String,
    val inProgress: List<String>?
) : IEncodable {

    override val code: String = "vp"

    val timestamp: Long = System.currentTimeMillis()

    override val json: String
        get() = JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("sessionId", sessionId)
            accumulate("level", level)
            accumulate("itemId", itemId)
            accumulate("resource", resource)
            accumulate("amount", amount)
            // Writes into this same JSONObject, so the balance sits alongside the other keys.
            addToJson("currentBalance", currentBalance, this)
            if (!inProgress.isNullOrEmpty()) {
                val array = JSONArray()
                inProgress.forEach { array.put(it) }
                accumulate("inProgress", array)
            }
        }.toString()

    override fun toString(): String {
        return StringBuffer().apply {
            append("\n\t code: $code\n")
            append("\t timestamp: $timestamp\n")
            append("\t sessionId: $sessionId\n")
            append("\t level: $level\n")
            append("\t itemId: $itemId\n")
            append("\t resource: $resource\n")
            append("\t amount: $amount\n")
            // An empty balance map prints no currentBalance header at all.
            if (currentBalance.isNotEmpty()) {
                append("\t currentBalance: \n")
                // Each entry prints as a nested line, e.g. {"gold": 5} gives "\t\tresource: gold
                // amount: 5 ".
                currentBalance.forEach { append("\t\tresource: ${it.key} amount: ${it.value} \n") }
            }
            if (!inProgress.isNullOrEmpty()) append("\t inProgress: $inProgress\n")
        }.toString()
    }
}
