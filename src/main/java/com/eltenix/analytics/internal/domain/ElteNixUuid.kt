/*
 * Maps the one-column uuid row to and from the SQLite layer. init reads _id and uuid from a
 * selected row, toList offers only uuid for writing, and updateData copies a differing uuid param
 * onto the field.
 */
package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * The installation's uuid, kept in its own table.
 */
internal data class ElteNixUuid(
    override var idKey: Long = -1,
    var uuid: String
) : DbModel() {

    companion object {
        fun getColumnsTypes() = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("uuid", ColumnTypeString)
        )

        /**
         * Casts by column name. A uuid column read as anything but SqlValue.String throws
         * ClassCastException.
         */
        fun init(records: SelectRecords): DbModel = ElteNixUuid(
            (records.getEventValue("_id") as SqlValue.Long).aLong,
            (records.getEventValue("uuid") as SqlValue.String).string
        )
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = getColumnsTypes()

    override fun toList(): List<EventParam> = listOf(EventParam("uuid", SqlValue.String(uuid)))

    /**
     * Params other than uuid are ignored, _id included, so idKey stays as it is. An equal uuid
     * leaves the entry untouched, and the field is then reassigned the same value.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val list = toList()
        eventParams.forEach { param ->
            list.find { it.name == param.name && it.value != param.value }?.apply { value = param.value }
        }
        list.containsName("uuid")?.also { uuid = (it.value as SqlValue.String).string }
    }
}
