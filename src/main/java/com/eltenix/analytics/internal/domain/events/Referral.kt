/*
 * Holds one referral event for a session: source, encrypted source, campaign, content, medium,
 * term and an optional list of in-progress strings. Through IEncodable it becomes a flat JSON
 * object tagged "rf", and toString gives an indented multi-line form for logs.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONArray
import org.json.JSONObject

internal data class Referral(
    val sessionId: Long,
    val source: String? = null,
    val encryptedSource: String? = null,
    val campaign: String? = null,
    val content: String? = null,
    val medium: String? = null,
    val term: String? = null,
    val inProgress: List<String>? = null
) : IEncodable {

    override val code: String = "rf"
    /**
     * This is declared in the body rather than the constructor, so it is set when the instance is
     * built, is left out of equals and hashCode, and copy() stamps a new time.
     */
    val timestamp: Long = System.currentTimeMillis()
    override val json: String get() {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("sessionId", sessionId)

        // accumulate with a null value leaves the key out, so unset fields do not appear in the
        // JSON.
        json.accumulate("source", source)
        json.accumulate("encrypted_source", encryptedSource)
        json.accumulate("campaign", campaign)
        json.accumulate("content", content)
        json.accumulate("medium", medium)
        json.accumulate("term", term)
        // An empty list is skipped like a null one, so the key appears only when there is at least
        // one item.
        if (!inProgress.isNullOrEmpty()) {
            val jsonArray = JSONArray()
            for (item in inProgress) {
                jsonArray.put(item)
            }
            json.accumulate("inProgress", jsonArray)
        }

        return json.toString()
    }

    override fun toString(): String {

        val buffer = StringBuffer()
        buffer.append("\n\t code: $code\n")
        buffer.append("\t timestamp: $timestamp\n")
        buffer.append("\t sessionId: $sessionId\n")
        if (source != null) buffer.append("\t source: $source\n")
        if (encryptedSource != null) buffer.append("\t encrypted_source: $encryptedSource\n")
        if (campaign != null) buffer.append("\t campaign: $campaign\n")
        if (content != null) buffer.append("\t content: $content\n")
        if (medium != null) buffer.append("\t medium: $medium\n")
        if (term != null) buffer.append("\t term: $term\n")
        if (!inProgress.isNullOrEmpty()) buffer.append("\t inProgress: $inProgress\n")
        return buffer.toString()
    }
}
