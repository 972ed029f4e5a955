/*
 * Holds one ad impression with its session, network and revenue, and renders it two ways: json
 * builds a JSON string tagged with code adrv, while toString gives indented multi-line text that
 * skips null or empty optional fields.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONArray
import org.json.JSONObject

internal data class AdImpression(
    val sessionId: Long,
    val network: String,
    val revenue: Double,
    val source: String?,
    val placement: String?,
    val unit: String?,
    val inProgress: List<String>?
): IEncodable {
    override val code: String = "adrv"
    /**
     * Taken at construction and declared outside the primary constructor, so it is not part of
     * equals or hashCode, and copy() stamps a new time.
     */
    val timestamp: Long = System.currentTimeMillis()


    override val json: String
        get() {

            return JSONObject().apply {
                accumulate("code", code)
                accumulate("timestamp", timestamp)
                accumulate("sessionId", sessionId)
                accumulate("ad_network", network)
                accumulate("revenue", revenue)
                // With org.json, accumulating a null value stores nothing, so a null source,
                // placement or unit is left out of the JSON.
                accumulate("source", source)
                accumulate("placement", placement)
                accumulate("ad_unit", unit)
                // An empty list is treated like null, and the inProgress key is left out.
                if (!inProgress.isNullOrEmpty()) {
                    val array = JSONArray()
                    for (inProgressItem in inProgress) {
                        array.put(inProgressItem)
                    }
                    accumulate("inProgress", array)
                }
            }.toString()
        }

    override fun toString(): String {
        return StringBuffer().apply {
            append("\n\t code: $code\n")
            append("\t timestamp: $timestamp\n")
            append("\t sessionId: $sessionId\n")
            append("\t ad_network: $network\n")
            append("\t revenue: $revenue\n")
            if(source != null) append("\t source: $source\n")
            if(placement != null) append("\t placement: $placement\n")
            if(unit != null) append("\t ad_unit: $unit\n")
            if(!inProgress.isNullOrEmpty()) append("\t inProgress: $inProgress\n")
        }.toString()
    }
}
