/*
 * Stores one packed report per row, owned by a user through userId. init reads a selected record
 * into a Report, toList gives userId, packagesJson and uuid to write, and updateData merges named
 * values into those fields. _id is only selected, never written, so idKey is set by init or the
 * constructor alone. There is no projectId column.
 */
package com.eltenix.analytics.internal.domain.events.reports

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.IDeleteByUserId
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * A packed report of a user waiting to be sent: packagesJson holds its events, uuid names the
 * report.
 */
internal data class Report(
    override var idKey: Long = -1,
    override var userId: Long = -1,
    var packagesJson: String,
    var uuid: String
) : DbModel(), IDeleteByUserId {

    companion object {
        /**
         * A new list is built on each call. The names match the keys init reads.
         */
        fun getColumnsTypes() = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("userId", ColumnTypeLong),
            SelectParameter("packagesJson", ColumnTypeString),
            SelectParameter("uuid", ColumnTypeString)
        )

        /**
         * Arguments follow constructor order. A missing column or another SqlValue kind makes its
         * cast throw, and packagesJson is kept as plain text without parsing.
         */
        fun init(records: SelectRecords): DbModel = Report(
            (records.getEventValue("_id") as SqlValue.Long).aLong,
            (records.getEventValue("userId") as SqlValue.Long).aLong,
            (records.getEventValue("packagesJson") as SqlValue.String).string,
            (records.getEventValue("uuid") as SqlValue.String).string
        )
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = getColumnsTypes()

    /**
     * _id is left out, so idKey is never among the values written.
     */
    override fun toList(): List<EventParam> = listOf(
        EventParam("userId", SqlValue.Long(userId)),
        EventParam("packagesJson", SqlValue.String(packagesJson)),
        EventParam("uuid", SqlValue.String(uuid))
    )

    /**
     * Only names in the snapshot count, and a differing value replaces the entry. When a name
     * repeats, the last one stays: uuid "a" with [uuid="b", uuid="c"] ends "c".
     */
    override fun updateData(eventParams: List<EventParam>) {
        val list = toList()
        eventParams.forEach { param ->
            list.find { it.name == param.name && it.value != param.value }?.apply { value = param.value }
        }
        list.containsName("userId")?.also { userId = (it.value as SqlValue.Long).aLong }
        list.containsName("packagesJson")?.also { packagesJson = (it.value as SqlValue.String).string }
        // A uuid that is not a SqlValue.String throws here.
        list.containsName("uuid")?.also { uuid = (it.value as SqlValue.String).string }
    }
}
