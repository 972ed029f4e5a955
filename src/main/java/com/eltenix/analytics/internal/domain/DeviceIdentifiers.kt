/*
 * Maps one device-identifiers row to and from the SQLite layer. The companion reads a
 * SelectRecords row into an instance, toList turns the fields into EventParam values for writing,
 * and updateData applies a partial list of named values back onto the fields. getColumnsTypes
 * lists the same columns plus _id, which toList leaves out, so idKey is filled only on reading.
 * The column names appear as string literals in all four places and must stay in step.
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
 * The device's ids of one project: its own ids and the backend ids. An eltenixId of 0 means the
 * backend has not given one yet (a NULL column also reads as 0). isValid is cleared when the
 * backend ids are invalidated.
 */
internal data class DeviceIdentifiers(
    override var idKey: Long = -1,
    var projectId: Long = -1,
    var deviceIdentifier: String,
    var previousDeviceIdentifier: String? = null,
    var eltenixId: Long = 0,
    var crossPlatformEltenixId: Long? = null,
    var uuid: String,
    var eltenixIdTimestamp: Long? = null,
    var isValid: Boolean = true
) : DbModel() {

    companion object {
        /**
         * Builds a new list on each call. The name and type of each entry must match both init's
         * casts and the SqlValue wrappers in toList, e.g. eltenixId is a plain Long and
         * crossPlatformEltenixId is LongOrNull in all three.
         */
        fun getColumnsTypes() = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("projectId", ColumnTypeLong),
            SelectParameter("deviceIdentifier", ColumnTypeString),
            SelectParameter("previousDeviceIdentifier", ColumnTypeStringOrNull),
            SelectParameter("eltenixId", ColumnTypeLong),
            SelectParameter("crossPlatformEltenixId", ColumnTypeLongOrNull),
            SelectParameter("uuid", ColumnTypeString),
            SelectParameter("eltenixIdTimestamp", ColumnTypeLongOrNull),
            SelectParameter("isValid", ColumnTypeBoolean)
        )

        /**
         * Arguments go in by position, so their order must follow the constructor. Swapping
         * deviceIdentifier and uuid, both strings, would compile and store each in the other's
         * field. A column whose value is not the SqlValue subtype named in its cast throws
         * ClassCastException.
         */
        fun init(records: SelectRecords): DbModel = DeviceIdentifiers(
            (records.getEventValue("_id") as SqlValue.Long).aLong,
            (records.getEventValue("projectId") as SqlValue.Long).aLong,
            (records.getEventValue("deviceIdentifier") as SqlValue.String).string,
            (records.getEventValue("previousDeviceIdentifier") as SqlValue.StringOrNull).string,
            (records.getEventValue("eltenixId") as SqlValue.Long).aLong,
            (records.getEventValue("crossPlatformEltenixId") as SqlValue.LongOrNull).aLong,
            (records.getEventValue("uuid") as SqlValue.String).string,
            (records.getEventValue("eltenixIdTimestamp") as SqlValue.LongOrNull).aLong,
            (records.getEventValue("isValid") as SqlValue.Boolean).aBoolean
        )
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = getColumnsTypes()

    /**
     * Eight entries, one per column except _id. The list is rebuilt from the fields on every call,
     * so changing an entry's value does not change the object.
     */
    override fun toList(): List<EventParam> = listOf(
        EventParam("projectId", SqlValue.Long(projectId)),
        EventParam("deviceIdentifier", SqlValue.String(deviceIdentifier)),
        EventParam("previousDeviceIdentifier", SqlValue.StringOrNull(previousDeviceIdentifier)),
        EventParam("eltenixId", SqlValue.Long(eltenixId)),
        EventParam("crossPlatformEltenixId", SqlValue.LongOrNull(crossPlatformEltenixId)),
        EventParam("uuid", SqlValue.String(uuid)),
        EventParam("eltenixIdTimestamp", SqlValue.LongOrNull(eltenixIdTimestamp)),
        EventParam("isValid", SqlValue.Boolean(isValid))
    )

    /**
     * Works on a fresh toList snapshot. Each incoming param overwrites the entry of the same name
     * when the values differ, then every entry is read back into its field. Names with no entry,
     * such as _id, are ignored, so idKey never changes here. With duplicate names the last one
     * wins: [eltenixId=5, eltenixId=7] on eltenixId 0 sets 5, then 7.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val list = toList()
        eventParams.forEach { param ->
            list.find { it.name == param.name && it.value != param.value }?.apply { value = param.value }
        }
        // Every field is reassigned, changed or not. A param whose value is not the subtype cast
        // here throws ClassCastException at its line, leaving the fields above it already set.
        list.containsName("projectId")?.also { projectId = (it.value as SqlValue.Long).aLong }
        list.containsName("deviceIdentifier")?.also { deviceIdentifier = (it.value as SqlValue.String).string }
        list.containsName("previousDeviceIdentifier")?.also {
            previousDeviceIdentifier = (it.value as SqlValue.StringOrNull).string
        }
        list.containsName("eltenixId")?.also { eltenixId = (it.value as SqlValue.Long).aLong }
        list.containsName("crossPlatformEltenixId")?.also {
            crossPlatformEltenixId = (it.value as SqlValue.LongOrNull).aLong
        }
        list.containsName("uuid")?.also { uuid = (it.value as SqlValue.String).string }
        list.containsName("eltenixIdTimestamp")?.also { eltenixIdTimestamp = (it.value as SqlValue.LongOrNull).aLong }
        list.containsName("isValid")?.also { isValid = (it.value as SqlValue.Boolean).aBoolean }
    }
}
