/*
 * Describes a payment the SDK records on its own and encodes it for sending. The json getter
 * builds a fresh JSONObject on each read from the constructor values and a timestamp fixed when
 * the object was made. toString gives a tab-indented dump of the same fields for logs. Both
 * outputs skip inProgress when it is null or empty.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONArray
import org.json.JSONObject

/**
 * A payment tracked by the SDK itself: paymentType 0 is a purchase, any other a subscription.
 * timestamp is set at construction and is not compared.
 */
internal data class AutoPayment(
    val level: Int,
    val sessionId: Long,
    val orderId: String,
    val price: Double,
    val productId: String,
    val purchaseToken: String,
    val currencyCode: String,
    val paymentType: Int,
    val inProgress: List<String>?
) : IEncodable {

    /**
     * The code is the same for every instance and is the first key written to json.
     */
    override val code: String = "ap"

    /**
     * This property is declared in the body, so data-class equals, hashCode and copy ignore it.
     * copy() gets a new time, because the constructor runs again.
     */
    val timestamp: Long = System.currentTimeMillis()

    /**
     * Each key is added once to a new object, so accumulate behaves like put here. A NaN or
     * infinite price makes it throw JSONException.
     */
    override val json: String
        get() = JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("sessionId", sessionId)
            accumulate("level", level)
            accumulate("orderId", orderId)
            accumulate("price", price)
            accumulate("productId", productId)
            accumulate("purchaseToken", purchaseToken)
            accumulate("currencyCode", currencyCode)
            accumulate("paymentType", paymentType)
            // A null or empty inProgress leaves the key out entirely rather than sending an empty
            // array.
            if (!inProgress.isNullOrEmpty()) {
                val array = JSONArray()
                inProgress.forEach { array.put(it) }
                accumulate("inProgress", array)
            }
        }.toString()

    /**
     * This replaces the data-class toString. Example line: "\t paymentType: 0" for a purchase.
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
            append("\t purchaseToken: $purchaseToken\n")
            append("\t currencyCode: $currencyCode\n")
            append("\t paymentType: $paymentType\n")
            if (!inProgress.isNullOrEmpty()) append("\t inProgress: $inProgress\n")
        }.toString()
    }
}
