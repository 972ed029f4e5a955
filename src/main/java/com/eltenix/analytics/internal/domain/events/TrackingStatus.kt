/*
 * Records whether tracking is allowed as a "ts" event stamped at construction, and renders it as
 * JSON through IEncodable or as indented text for logs.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONObject

internal data class TrackingStatus(val trackingAllowed: Boolean) : IEncodable {

    override val code: String = "ts"

    /**
     * As a body property it is excluded from equals, and copy() sets it again.
     */
    val timestamp: Long = System.currentTimeMillis()

    override val json: String get() {

        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("trackingAllowed", trackingAllowed)

        return json.toString()
    }

    override fun toString(): String {

        val buffer = StringBuffer()
        buffer.append("\n\t code: $code\n")
        buffer.append("\t timestamp: $timestamp\n")
        buffer.append("\t trackingAllowed: $trackingAllowed\n")

        return buffer.toString()
    }
}
