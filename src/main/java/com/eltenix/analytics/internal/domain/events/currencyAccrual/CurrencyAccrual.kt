/*
 * Describes one currency accrual event and renders it two ways: json builds a JSONObject with the
 * fixed code, the creation timestamp, level, the optional bought and earned maps and sessionId,
 * and toString builds an indented text dump through prepareString. Both outer maps are keyed by
 * one string, each pointing to a map from resource name to amount. Null and empty maps are left
 * out of both outputs.
 */
package com.eltenix.analytics.internal.domain.events.currencyAccrual

import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.domain.events.getJson

import org.json.JSONObject

data class CurrencyAccrual(
    val level: Int,
    val bought: Map<String, Map<String, Long>>? = null,
    val earned: Map<String, Map<String, Long>>? = null,
    val sessionId: Long,
): IEncodable {
    override val code = "ca"
    /**
     * Declared in the body, so it stays out of equals, hashCode and copy, and a copy gets a fresh
     * time rather than this one.
     */
    var timestamp = System.currentTimeMillis()

    override val json: String
        get() {
            val rawJson = JSONObject()
            rawJson.accumulate("code", code)
            rawJson.accumulate("timestamp", timestamp)
            rawJson.accumulate("level", level)

            // A null or empty map adds no key at all, so a missing bought or earned key means
            // there was nothing to record.
            if (bought != null && bought.isNotEmpty()) {
                val jsonBought = JSONObject()
                bought.forEach { (key, value) ->
                    jsonBought.accumulate(key, getJson(value))
                }
                rawJson.accumulate("bought", jsonBought)
            }
            if (earned != null && earned.isNotEmpty()) {
                val jsonEarned = JSONObject()
                earned.forEach { (key, value) ->
                    jsonEarned.accumulate(key, getJson(value))
                }
                rawJson.accumulate("earned", jsonEarned)
            }
            rawJson.accumulate("sessionId", sessionId)

            return rawJson.toString()
        }

    /**
     * Writes each outer key as a source line, then one line per inner entry; for example {"shop":
     * {"gold": 5}} gives "source: shop", then "resource: gold amount: 5".
     */
    private fun prepareString(resource: Map<String, Map<String, Long>>, stringBuffer: StringBuffer) {
        resource.map {
            stringBuffer.apply {
                append("\t\tsource: ${it.key} \n")
                append("\t\tresources:\n")
            }
            it.value.map {
                stringBuffer.apply {
                    append("\t\t\tresource: ${it.key} amount: ${it.value} \n")
                }
            }
        }
    }

    override fun toString(): String {
        val stringBuffer = StringBuffer()
        stringBuffer.run {
            append("\n\t code: $code\n")
            append("\t timestamp: $timestamp\n")
            append("\t level: $level\n")
            append("\t sessionId: $sessionId\n")

            bought?.run {
                if (isNotEmpty()) append("\t bought: \n")
            }
            bought?.run {
                if (isNotEmpty()) prepareString(bought, stringBuffer)
            }
            earned?.run {
                if (isNotEmpty()) append("\t earned: \n")
            }
            earned?.run{
                if (isNotEmpty()) prepareString(earned, stringBuffer)
            }
        }
        return stringBuffer.toString()
    }


}
