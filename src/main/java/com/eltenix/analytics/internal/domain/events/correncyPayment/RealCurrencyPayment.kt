/*
 * Encodes a real-money purchase or subscription for sending. code comes from the caller, so it
 * takes part in equals, while timestamp does not. The json getter rebuilds the object on each read
 * from fixed field values, and toString gives a matching tab-indented dump for logs.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONArray
import org.json.JSONObject

/**
 * A payment in real money for the product productId: a purchase ("rp") or a subscription ("sbs").
 * timestamp is set at construction and is not compared.
 */
internal data class RealCurrencyPayment(
    override val code: String,
    val level: Int,
    val sessionId: Long,
    val orderId: String,
    val price: Double,
    val productId: String,
    val currencyCode: String,
    val inProgress: List<String>?
) : IEncodable {

    /**
     * Declared outside the constructor, so copy() stamps a new time and equality ignores it.
     */
    val timestamp: Long = System.currentTimeMillis()

    /**
     * Keys are added once each to a new JSONObject; unlike AutoPayment, no purchaseToken or
     * paymentType is written.
     */
    override val json: String
        get() = JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("sessionId", sessionId)
            accumulate("level", level)
            accumulate("orderId", orderId)
            // A NaN or infinite price makes accumulate throw JSONException.
            accumulate("price", price)
            accumulate("productId", productId)
            accumulate("currencyCode", currencyCode)
            // inProgress is sent only when it holds at least one entry.
            if (!inProgress.isNullOrEmpty()) {
                val array = JSONArray()
                inProgress.forEach { array.put(it) }
                accumulate("inProgress", array)
            }
        }.toString()

    /**
     * Overrides the data-class toString, so the output starts with a line break and has one
     * tab-indented field per line.
     */
    override fun toString(): String {
        return StringBuffer().apply {
            append("\n\t code: $code\n")
            append("\t timestamp: $timestamp\n")
            append("\t sessionId: $sessionId\n")
            append("\t level: $level\n")
            append("\t orderId: $orderId\n")
            append("\t price: $price\n")
            append("\t productId: $productId\n")
            append("\t currencyCode: $currencyCode\n")
            if (!inProgress.isNullOrEmpty()) append("\t inProgress: $inProgress\n")
        }.toString()
    }
}
