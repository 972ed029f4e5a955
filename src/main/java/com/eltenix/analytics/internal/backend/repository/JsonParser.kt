/*
 * Every public method passes its reader to parse. parse catches JSONException both from reading
 * the text and from any get call inside the reader, so one bad field turns the whole answer into
 * the Err result. summary builds the ids and user data and is shared by user-data and
 * remote-config answers.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.backend.BackendConfig
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.ConfigErr
import com.eltenix.analytics.internal.backend.ConfigSuccess
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment
import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the backend answers; malformed JSON is logged and gives the Err result of its kind.
 */
internal class JsonParser : IJsonParser {

    /**
     * ConfigEntry.fromJson fills missing keys with defaults and handles its own errors. So any
     * text that parses as a JSON object gives ConfigSuccess, and only text that is not an object
     * gives ConfigErr.
     */
    override fun parseConfig(json: String): BackendConfig = parse(json, ConfigErr) {
        ConfigSuccess(ConfigEntry.fromJson(it.toString()))
    }

    override fun parseBackendUserData(json: String): BackendUserData =
        parse(json, BackendUserDataError) { summary(it) }

    /**
     * Missing versions read as 0, a missing parameters or defaults object as {}, and a missing
     * experiments array as an empty list. The !! cannot fail, since List makes no calls when the
     * length is 0.
     */
    override fun parseRemoteConfig(json: String): RemoteConfigSealedClass = parse(json, RemoteConfigErr) { obj ->
        val experiments = obj.optJSONArray("experiments")
        RemoteConfig(
            remoteVersion = obj.optLong("remoteVersion"),
            parameters = RemoteParameters.fromJson(obj.optJSONObject("parameters")?.toString() ?: "{}"),
            defaults = DefaultParameters.fromJson(obj.optJSONObject("defaults")?.toString() ?: "{}"),
            experimentsVersion = obj.optLong("experimentsVersion"),
            userProperties = obj.optJSONObject("userProperties")?.let { UserProperties.fromJson(it.toString()) },
            abExperiments = List(experiments?.length() ?: 0) { experiment(experiments!!.getJSONObject(it)) },
            summaryBackendData = if (obj.has("userData") || obj.has("eltenixId")) summary(obj) else null
        )
    }

    /**
     * Every experiment must carry an id and a group: if one lacks either, the whole answer becomes
     * OfferErr rather than just that experiment being dropped.
     */
    override fun parseAbTestOffer(json: String): AbTestOffer = parse(json, OfferErr) { obj ->
        val experiments = obj.optJSONArray("experiments")
        RemoteOffer(List(experiments?.length() ?: 0) {
            val experiment = experiments!!.getJSONObject(it)
            InvolvedExperiment(experiment.getLong("id"), experiment.getString("group"))
        })
    }

    private fun <T> parse(json: String, error: T, read: (JSONObject) -> T): T = try {
        read(JSONObject(json))
    } catch (e: JSONException) {
        Logger.error("[Backend Module] Can't parse the backend answer:\n\t$json", e)
        error
    }

    /**
     * Ids are read from the top level and user data from under userData. Without userData, every
     * UserData field is null. Absent or JSON-null keys become null, but a present value of the
     * wrong type throws and fails the whole parse.
     */
    private fun summary(obj: JSONObject): SummaryBackendData {
        val data = obj.optJSONObject("userData") ?: JSONObject()
        return SummaryBackendData(
            UserIdentifications(
                obj.longOrNull("eltenixId"),
                obj.longOrNull("crossPlatformEltenixId"),
                obj.longOrNull("eltenixIdTimestamp")
            ),
            UserData(
                created = data.longOrNull("created"),
                isNewUser = if (data.isNull("isNewUser")) null else data.getBoolean("isNewUser"),
                firstVersion = if (data.isNull("firstVersion")) null else data.getString("firstVersion"),
                payingCapacity = data.longOrNull("payingCapacity"),
                paymentsCount = data.longOrNull("paymentsCount"),
                paymentsSum = data.doubleOrNull("paymentsSum"),
                sbsPaymentsCount = data.longOrNull("sbsPaymentsCount"),
                sbsPaymentsSum = data.doubleOrNull("sbsPaymentsSum"),
                sbsStatus = data.longOrNull("sbsStatus"),
                channel = data.longOrNull("channel"),
                campaign = data.longOrNull("campaign")
            )
        )
    }

    /**
     * groups and conditions are kept as JSON text, {} when absent, and isTesting is false when
     * absent. A missing id, creationDate or updateDate throws.
     */
    private fun experiment(obj: JSONObject) = AbTestsExperiment(
        experimentId = obj.getLong("id"),
        creationDate = obj.getLong("creationDate"),
        updateDate = obj.getLong("updateDate"),
        completionDate = obj.longOrNull("completionDate"),
        isTesting = obj.optBoolean("isTesting"),
        parameters = (obj.optJSONObject("groups") ?: JSONObject()).toString(),
        conditions = (obj.optJSONObject("conditions") ?: JSONObject()).toString()
    )

    /**
     * isNull is true both for an absent key and for an explicit JSON null.
     */
    private fun JSONObject.longOrNull(key: String): Long? = if (isNull(key)) null else getLong(key)

    private fun JSONObject.doubleOrNull(key: String): Double? = if (isNull(key)) null else getDouble(key)
}
