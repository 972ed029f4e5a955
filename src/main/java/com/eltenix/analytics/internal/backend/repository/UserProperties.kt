/*
 * Parses a JSON string into UserProperties, yielding null when the text is malformed or has no
 * usable country.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONException
import org.json.JSONObject

data class UserProperties internal constructor(
    var country: String? = null
) {
    internal companion object {
        fun fromJson(json: String): UserProperties? {
            return try {
                val jsonObject = JSONObject(json)
                // isNull is true both for a missing key and for an explicit JSON null, so either
                // case returns null rather than an object with a null country.
                if (!jsonObject.isNull("country")) {
                    UserProperties(jsonObject.getString("country"))
                } else {
                    null
                }
            } catch (e: JSONException) {
                val message = "When trying to get json string from \n\t[${json}] object\nan Error has occurred:"
                // Parse errors are logged with the raw text and swallowed, so callers only see
                // null.
                Logger.error(message, e)
                null
            }
        }
    }
}
