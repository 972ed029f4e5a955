/*
 * Stores, per project, whether the restored subscription history was already sent, as one boolean
 * column. init reads a selected record, toList gives projectId and the flag to write without _id,
 * and updateData merges incoming named values back into those fields. A new object defaults the
 * flag to false.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeBoolean
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * The project's subscription history mark: whether the restored history was already sent.
 */
internal data class SubscriptionInfo(
    override var idKey: Long = -1,
    var projectId: Long = -1,
    var alreadySendRestoreEvent: Boolean = false
) : DbModel() {

    companion object {
        /**
         * A new list is built on each call. alreadySendRestoreEvent is read as a boolean column.
         */
        fun getColumnsTypes() = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("projectId", ColumnTypeLong),
            SelectParameter("alreadySendRestoreEvent", ColumnTypeBoolean)
        )

        /**
         * Values are cast in constructor order; a flag stored as another SqlValue kind throws
         * instead of being taken as false.
         */
        fun init(records: SelectRecords): DbModel = SubscriptionInfo(
            (records.getEventValue("_id") as SqlValue.Long).aLong,
            (records.getEventValue("projectId") as SqlValue.Long).aLong,
            (records.getEventValue("alreadySendRestoreEvent") as SqlValue.Boolean).aBoolean
        )
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = getColumnsTypes()

    override fun toList(): List<EventParam> = listOf(
        EventParam("projectId", SqlValue.Long(projectId)),
        EventParam("alreadySendRestoreEvent", SqlValue.Boolean(alreadySendRestoreEvent))
    )

    /**
     * The snapshot holds only projectId and alreadySendRestoreEvent, so other names are ignored,
     * and a repeated name keeps its last value. Example: false with [alreadySendRestoreEvent=true]
     * ends true.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val list = toList()
        eventParams.forEach { param ->
            list.find { it.name == param.name && it.value != param.value }?.apply { value = param.value }
        }
        list.containsName("projectId")?.also { projectId = (it.value as SqlValue.Long).aLong }
        // A value under this name that is not a SqlValue.Boolean throws ClassCastException.
        list.containsName("alreadySendRestoreEvent")?.also {
            alreadySendRestoreEvent = (it.value as SqlValue.Boolean).aBoolean
        }
    }
}
