// Stand-in for the outside library's type, written from its callers.
package io.appmetrica.analytics.coreutils.internal.parsing

import org.json.JSONObject

internal object JsonUtils {
    fun optStringOrNull(json: JSONObject?, key: String): String? =
        if (json == null || json.isNull(key)) null else json.optString(key)
}
