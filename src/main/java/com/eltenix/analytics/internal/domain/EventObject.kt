/*
 * Maps a stored event row to and from the SQLite layer. init reads a selected row by column name,
 * toList gives the three writable columns, and updateData applies named changes to them through a
 * toList snapshot. userId comes from IDeleteByUserId and is a Long, unlike the string userId of
 * User.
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
 * A stored event of a user: its code and its encoded JSON, waiting to be packed into a report.
 */
internal data class EventObject(
    override var idKey: Long = -1,
    override var userId: Long = -1,
    var code: String,
    var eventJson: String
) : DbModel(), IDeleteByUserId {

    companion object {
        fun getColumnsTypes() = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("userId", ColumnTypeLong),
            SelectParameter("code", ColumnTypeString),
            SelectParameter("eventJson", ColumnTypeString)
        )

        /**
         * Arguments are positional. code and eventJson are both strings, so swapping them in this
         * call would compile and silently store the JSON as the code.
         */
        fun init(records: SelectRecords): DbModel = EventObject(
            (records.getEventValue("_id") as SqlValue.Long).aLong,
            (records.getEventValue("userId") as SqlValue.Long).aLong,
            (records.getEventValue("code") as SqlValue.String).string,
            (records.getEventValue("eventJson") as SqlValue.String).string
        )
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = getColumnsTypes()

    override fun toList(): List<EventParam> = listOf(
        EventParam("userId", SqlValue.Long(userId)),
        EventParam("code", SqlValue.String(code)),
        EventParam("eventJson", SqlValue.String(eventJson))
    )

    /**
     * Copies differing params onto a fresh toList snapshot, then reads userId, code and eventJson
     * back. Unknown names such as _id are dropped, and a value of the wrong SqlValue subtype
     * throws ClassCastException. For [code="x", code="y"] the field ends as "y", since the last
     * differing param wins.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val list = toList()
        eventParams.forEach { param ->
            list.find { it.name == param.name && it.value != param.value }?.apply { value = param.value }
        }
        list.containsName("userId")?.also { userId = (it.value as SqlValue.Long).aLong }
        list.containsName("code")?.also { code = (it.value as SqlValue.String).string }
        list.containsName("eventJson")?.also { eventJson = (it.value as SqlValue.String).string }
    }
}
