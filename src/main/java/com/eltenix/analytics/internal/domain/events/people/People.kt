/*
 * Describes a player snapshot event (level, session, optional parameters and an in-progress list)
 * and turns it into a JSON string tagged with its code. The json getter builds a fresh JSONObject
 * on every read. equals and hashCode use the four constructor values and ignore the creation
 * timestamp, which each instance, including each copy(), sets when it is built.
 */
package com.eltenix.analytics.internal.domain.events.people

import com.eltenix.analytics.internal.backend.LongHashMixer
import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONArray
import org.json.JSONObject

data class People(
    val level: Long,
    val sessionId: Long,
    val parameters: Map<String, PeopleParameter?>?,
    val inProgress: List<String>?
) : IEncodable {
    override val code: String = "pl"
    val timestamp: Long = System.currentTimeMillis()

    override val json: String
        get() = JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("level", level)
            accumulate("sessionId", sessionId)

            // A null map is written as an explicit JSON null, so the parameters key is always
            // present, unlike inProgress below.
            if (parameters == null)
                accumulate("parameters", JSONObject.NULL)
            else
                accumulate("parameters", jsonForSending(parameters))

            // Null and empty lists are treated alike: the inProgress key is left out entirely
            // rather than sent as an empty array.
            if (inProgress != null && inProgress.isNotEmpty()){
                val jsonInProgress = JSONArray()
                inProgress.forEach { jsonInProgress.put(it) }
                accumulate("inProgress", jsonInProgress)
            }
        }.toString()


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is People) return false

        if (level != other.level) return false
        if (sessionId != other.sessionId) return false
        if (parameters != other.parameters) return false
        if (inProgress != other.inProgress) return false

        return true
    }

    override fun hashCode(): Int {
        var result = level.hashCode() * 31
        result = LongHashMixer.mix(sessionId, result, 31)
        // A null map or list adds 0 at its step instead of calling hashCode.
        result = (result + (parameters?.hashCode() ?: 0)) * 31
        result += (inProgress?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        val sBuilder = StringBuffer()
            .append("\n\t code: $code\n")
            .append("\t timestamp: $timestamp\n")
            .append("\t level: $level\n")
            .append("\t sessionId: $sessionId\n")

        if (parameters != null && parameters.isNotEmpty()) {
            sBuilder.append("\t parameters: \n")
            // Each entry prints its key and the parameter's getValue(), and a null parameter
            // prints as null. Entries are joined with a comma and newline, with no trailing
            // newline, which is why the inProgress line starts with its own newline.
            val arr = parameters.map { "\t\tkey: ${it.key} value: ${it.value?.getValue()}" }
            sBuilder.append(arr.joinToString(",\n"))
        }

        if (inProgress != null && inProgress.isNotEmpty()){
            sBuilder.append("\n\t inProgress: $inProgress\n")
        }
        return sBuilder.toString()
    }

}
