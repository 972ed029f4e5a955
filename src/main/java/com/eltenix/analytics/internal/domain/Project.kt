/*
 * Maps the projects row for one application key to and from the SQLite layer. The companion's
 * column list and init read all twelve columns, _id included; toList gives the eleven writable
 * ones. updateData takes a partial list of named values, applies it to a snapshot of toList and
 * copies every value back into the fields. The constructor defaults, such as tracking on,
 * configuration "{}" and isReferralSent false, apply only to objects built in code, since init
 * passes every column.
 */
package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeBoolean
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLongOrNull
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeStringOrNull
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * The row of the projects table for one application key. configuration holds the SDK settings as
 * JSON text.
 */
internal data class Project(
    override var idKey: Long = -1,
    var applicationKey: String,
    var activeUserId: Long? = null,
    var trackingAvailable: Boolean = true,
    var applicationBundle: String? = null,
    var applicationVersion: String? = null,
    var applicationBuildVersion: String? = null,
    var configuration: String = "{}",
    var isReferralSent: Boolean = false,
    var savedTime: Long? = null,
    var categoriesVersion: Long? = null,
    var isMigrated: Boolean = false
) : DbModel() {

    companion object {
        /**
         * A new list is built on each call. Each name and column type must agree with init's cast
         * and toList's SqlValue, e.g. activeUserId is LongOrNull in all three.
         */
        fun getColumnsTypes() = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("applicationKey", ColumnTypeString),
            SelectParameter("activeUserId", ColumnTypeLongOrNull),
            SelectParameter("trackingAvailable", ColumnTypeBoolean),
            SelectParameter("applicationBundle", ColumnTypeStringOrNull),
            SelectParameter("applicationVersion", ColumnTypeStringOrNull),
            SelectParameter("applicationBuildVersion", ColumnTypeStringOrNull),
            SelectParameter("configuration", ColumnTypeString),
            SelectParameter("isReferralSent", ColumnTypeBoolean),
            SelectParameter("savedTime", ColumnTypeLongOrNull),
            SelectParameter("categoriesVersion", ColumnTypeLongOrNull),
            SelectParameter("isMigrated", ColumnTypeBoolean)
        )

        /**
         * Twelve positional arguments. The three neighbouring StringOrNull values (bundle,
         * version, build version) could be swapped without a compile error, so keep this order in
         * step with the constructor. Each value must be the SqlValue subtype named in its cast, or
         * a ClassCastException is thrown.
         */
        fun init(records: SelectRecords): DbModel = Project(
            (records.getEventValue("_id") as SqlValue.Long).aLong,
            (records.getEventValue("applicationKey") as SqlValue.String).string,
            (records.getEventValue("activeUserId") as SqlValue.LongOrNull).aLong,
            (records.getEventValue("trackingAvailable") as SqlValue.Boolean).aBoolean,
            (records.getEventValue("applicationBundle") as SqlValue.StringOrNull).string,
            (records.getEventValue("applicationVersion") as SqlValue.StringOrNull).string,
            (records.getEventValue("applicationBuildVersion") as SqlValue.StringOrNull).string,
            (records.getEventValue("configuration") as SqlValue.String).string,
            (records.getEventValue("isReferralSent") as SqlValue.Boolean).aBoolean,
            (records.getEventValue("savedTime") as SqlValue.LongOrNull).aLong,
            (records.getEventValue("categoriesVersion") as SqlValue.LongOrNull).aLong,
            (records.getEventValue("isMigrated") as SqlValue.Boolean).aBoolean
        )
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = getColumnsTypes()

    /**
     * applicationKey comes first and _id is absent. The list is rebuilt from the fields on every
     * call, so changing an entry's value does not change the project.
     */
    override fun toList(): List<EventParam> = listOf(
        EventParam("applicationKey", SqlValue.String(applicationKey)),
        EventParam("activeUserId", SqlValue.LongOrNull(activeUserId)),
        EventParam("trackingAvailable", SqlValue.Boolean(trackingAvailable)),
        EventParam("applicationBundle", SqlValue.StringOrNull(applicationBundle)),
        EventParam("applicationVersion", SqlValue.StringOrNull(applicationVersion)),
        EventParam("applicationBuildVersion", SqlValue.StringOrNull(applicationBuildVersion)),
        EventParam("configuration", SqlValue.String(configuration)),
        EventParam("isReferralSent", SqlValue.Boolean(isReferralSent)),
        EventParam("savedTime", SqlValue.LongOrNull(savedTime)),
        EventParam("categoriesVersion", SqlValue.LongOrNull(categoriesVersion)),
        EventParam("isMigrated", SqlValue.Boolean(isMigrated))
    )

    /**
     * Example: params [trackingAvailable=false, configuration="{\"a\":1}"] on a default project
     * overwrite those two entries. Then all eleven fields are reassigned from the snapshot, the
     * other nine to the values they already had. A param named _id, or any unknown name, matches
     * no entry and is ignored.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val list = toList()
        eventParams.forEach { param ->
            list.find { it.name == param.name && it.value != param.value }?.apply { value = param.value }
        }
        // Fields are set in this order. If a param carries the wrong SqlValue subtype, the cast
        // for it throws, and only the fields above it have been reassigned.
        list.containsName("applicationKey")?.also { applicationKey = (it.value as SqlValue.String).string }
        list.containsName("activeUserId")?.also { activeUserId = (it.value as SqlValue.LongOrNull).aLong }
        list.containsName("trackingAvailable")?.also { trackingAvailable = (it.value as SqlValue.Boolean).aBoolean }
        list.containsName("applicationBundle")?.also { applicationBundle = (it.value as SqlValue.StringOrNull).string }
        list.containsName("applicationVersion")?.also { applicationVersion = (it.value as SqlValue.StringOrNull).string }
        list.containsName("applicationBuildVersion")?.also {
            applicationBuildVersion = (it.value as SqlValue.StringOrNull).string
        }
        list.containsName("configuration")?.also { configuration = (it.value as SqlValue.String).string }
        list.containsName("isReferralSent")?.also { isReferralSent = (it.value as SqlValue.Boolean).aBoolean }
        list.containsName("savedTime")?.also { savedTime = (it.value as SqlValue.LongOrNull).aLong }
        list.containsName("categoriesVersion")?.also { categoriesVersion = (it.value as SqlValue.LongOrNull).aLong }
        list.containsName("isMigrated")?.also { isMigrated = (it.value as SqlValue.Boolean).aBoolean }
    }
}
