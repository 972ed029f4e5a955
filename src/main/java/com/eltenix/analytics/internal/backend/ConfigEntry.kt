package com.eltenix.analytics.internal.backend

import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * SDK settings given by the backend; stored as [json] in the project's configuration column.
 * Times are in seconds.
 *
 * @property userCounting true counts users, false counts devices
 * @property eventParamsCount the most parameters a custom event may carry
 * @property aliveInterval period of the alive timer
 * @property sendInterval period of the request timer that sends buffered events
 * @property currencyAccrualInterval period of the currency accrual timer
 * @property sessionTimeout background time after which the next foreground starts a new session
 * @property eventsCountToSend number of buffered events that triggers a send
 * @property excludedEvents event codes not to record, each with the names excluded under it;
 * an empty list excludes every event of that code
 * @property identifierRequestsEnabled whether the backend ids are requested
 */
internal data class ConfigEntry(
    val userCounting: Boolean = true,
    val eventParamsCount: Int = 20,
    val aliveInterval: Long = 60,
    val sendInterval: Long = 60,
    val currencyAccrualInterval: Long = 60,
    val sessionTimeout: Long = 600,
    val eventsCountToSend: Int = 40,
    val excludedEvents: Map<String, List<String>> = emptyMap(),
    val identifierRequestsEnabled: Boolean = true
) {

    /**
     * Every field is written, defaults included, under the same keys fromJson reads, so
     * fromJson(json) gives back an equal entry. An empty excludedEvents map is written as {}.
     */
    val json: String
        get() {
            val excluded = JSONObject()
            // Each name list becomes a JSON array, which fromJson reads back with getJSONArray.
            excludedEvents.forEach { (code, names) -> excluded.put(code, JSONArray(names)) }
            val json = JSONObject()
            json.put(KEY_USER_COUNTING, userCounting)
            json.put(KEY_EVENT_PARAMS_COUNT, eventParamsCount)
            json.put(KEY_ALIVE_INTERVAL, aliveInterval)
            json.put(KEY_SEND_INTERVAL, sendInterval)
            json.put(KEY_CURRENCY_ACCRUAL_INTERVAL, currencyAccrualInterval)
            json.put(KEY_SESSION_TIMEOUT, sessionTimeout)
            json.put(KEY_EVENTS_COUNT_TO_SEND, eventsCountToSend)
            json.put(KEY_EXCLUDED_EVENTS, excluded)
            json.put(KEY_IDENTIFIER_REQUESTS_ENABLED, identifierRequestsEnabled)
            return json.toString()
        }

    companion object {
        private const val KEY_USER_COUNTING = "userCounting"
        private const val KEY_EVENT_PARAMS_COUNT = "eventParamsCount"
        private const val KEY_ALIVE_INTERVAL = "aliveInterval"
        private const val KEY_SEND_INTERVAL = "sendInterval"
        private const val KEY_CURRENCY_ACCRUAL_INTERVAL = "currencyAccrualInterval"
        private const val KEY_SESSION_TIMEOUT = "sessionTimeout"
        private const val KEY_EVENTS_COUNT_TO_SEND = "eventsCountToSend"
        private const val KEY_EXCLUDED_EVENTS = "excludedEvents"
        private const val KEY_IDENTIFIER_REQUESTS_ENABLED = "identifierRequestsEnabled"

        /**
         * A new instance on each call; with all-val fields it equals any other default entry.
         */
        fun defaultConfiguration(): ConfigEntry = ConfigEntry()

        /**
         * Missing keys keep their defaults; malformed JSON is logged and gives the default
         * configuration.
         */
        fun fromJson(json: String): ConfigEntry {
            // Used both to fill missing keys and as the result for malformed JSON.
            val default = defaultConfiguration()
            return try {
                val jsonObject = JSONObject(json)
                val excluded = mutableMapOf<String, List<String>>()
                // A missing or non-object excludedEvents gives an empty map. A code whose value is
                // not an array throws, and the whole entry falls back to the defaults.
                jsonObject.optJSONObject(KEY_EXCLUDED_EVENTS)?.let { codes ->
                    codes.keys().forEach { code ->
                        val names = codes.getJSONArray(code)
                        excluded[code] = List(names.length()) { names.getString(it) }
                    }
                }
                // The opt* reads return the default for a missing key or a value that cannot be
                // coerced. For example, {"sendInterval":30} gives sendInterval 30 with
                // sessionTimeout still 600, and "sendInterval":"abc" gives 60.
                ConfigEntry(
                    userCounting = jsonObject.optBoolean(KEY_USER_COUNTING, default.userCounting),
                    eventParamsCount = jsonObject.optInt(KEY_EVENT_PARAMS_COUNT, default.eventParamsCount),
                    aliveInterval = jsonObject.optLong(KEY_ALIVE_INTERVAL, default.aliveInterval),
                    sendInterval = jsonObject.optLong(KEY_SEND_INTERVAL, default.sendInterval),
                    currencyAccrualInterval = jsonObject.optLong(KEY_CURRENCY_ACCRUAL_INTERVAL, default.currencyAccrualInterval),
                    sessionTimeout = jsonObject.optLong(KEY_SESSION_TIMEOUT, default.sessionTimeout),
                    eventsCountToSend = jsonObject.optInt(KEY_EVENTS_COUNT_TO_SEND, default.eventsCountToSend),
                    excludedEvents = excluded,
                    identifierRequestsEnabled = jsonObject.optBoolean(KEY_IDENTIFIER_REQUESTS_ENABLED, default.identifierRequestsEnabled)
                )
            } catch (e: JSONException) {
                // Only JSONException is caught; any other exception reaches the caller.
                Logger.error("When trying to get json string from \n\t[ConfigEntry] class\nan Error has occurred:", e)
                default
            }
        }
    }
}
