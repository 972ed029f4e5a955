/*
 * Stores one order id of an auto purchase per row, scoped by projectId. init turns a selected
 * record into a mark, toList gives projectId and orderId to write, and updateData merges named
 * values into those two fields. _id is selected but never written, so idKey changes only through
 * init or the constructor.
 */
package com.eltenix.analytics.internal.domain.events.autoPurchases

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * Marks an order id of an auto purchase already sent (autoPurchasesMarks table).
 */
internal data class AutoPurchasesMark(
    override var idKey: Long = -1,
    var projectId: Long = -1,
    var orderId: String
) : DbModel() {

    companion object {
        /**
         * A new list is built on each call. Its names are the keys init reads.
         */
        fun getColumnsTypes() = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("projectId", ColumnTypeLong),
            SelectParameter("orderId", ColumnTypeString)
        )

        /**
         * The arguments follow constructor order. A missing orderId or a value of another kind
         * makes the cast throw.
         */
        fun init(records: SelectRecords): DbModel = AutoPurchasesMark(
            (records.getEventValue("_id") as SqlValue.Long).aLong,
            (records.getEventValue("projectId") as SqlValue.Long).aLong,
            (records.getEventValue("orderId") as SqlValue.String).string
        )
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = getColumnsTypes()

    override fun toList(): List<EventParam> = listOf(
        EventParam("projectId", SqlValue.Long(projectId)),
        EventParam("orderId", SqlValue.String(orderId))
    )

    /**
     * A param whose name is in the snapshot and whose value differs replaces that entry, and the
     * later of two same-named params wins. Unknown names are dropped.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val list = toList()
        eventParams.forEach { param ->
            list.find { it.name == param.name && it.value != param.value }?.apply { value = param.value }
        }
        // Both fields are reassigned from the snapshot even when nothing changed, which leaves
        // them as they were.
        list.containsName("projectId")?.also { projectId = (it.value as SqlValue.Long).aLong }
        list.containsName("orderId")?.also { orderId = (it.value as SqlValue.String).string }
    }
}
