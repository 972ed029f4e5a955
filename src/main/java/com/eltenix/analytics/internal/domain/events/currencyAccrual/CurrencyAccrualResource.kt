/*
 * Maps one accrued resource to a database row and back: columnsTypes gives the seven columns, init
 * rebuilds an instance from selected records, toList yields the values to write, and updateData
 * merges changed values into the fields. The accrual type is stored as its Long value and turned
 * back into a type with getAccrualType.
 */
package com.eltenix.analytics.internal.domain.events.currencyAccrual

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.getAccrualType
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.IDeleteByUserId
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

data class CurrencyAccrualResource(
    override var idKey: Long = -1,
    override var userId: Long = -1,
    val type: DTDAccrualType,
    var name: String,
    var amount: Long,
    var source: String,
    var timestamp: Long = System.currentTimeMillis()
): DbModel(), IDeleteByUserId {

    companion object {
        /**
         * This is a getter, so each read builds a new list; its names and column kinds must match
         * the keys and casts used in init.
         */
        val columnsTypes: List<SelectParameter>
            get() = listOf(
                SelectParameter("_id", ColumnTypeLong),
                SelectParameter("userId", ColumnTypeLong),
                SelectParameter("type", ColumnTypeLong),
                SelectParameter("name", ColumnTypeString),
                SelectParameter("amount", ColumnTypeLong),
                SelectParameter("source", ColumnTypeString),
                SelectParameter("timestamp", ColumnTypeLong),
            )

        /**
         * Each value is cast to the SqlValue kind its column declares, and a record holding
         * another kind throws ClassCastException. The arguments are positional in constructor
         * order, with idKey first.
         */
        internal fun init(records: SelectRecords): DbModel = CurrencyAccrualResource(
            (records.getEventValue("_id") as SqlValue.Long).aLong,
            (records.getEventValue("userId") as SqlValue.Long).aLong,
            (records.getEventValue("type") as SqlValue.Long).aLong.getAccrualType(),
            (records.getEventValue("name") as SqlValue.String).string,
            (records.getEventValue("amount") as SqlValue.Long).aLong,
            (records.getEventValue("source") as SqlValue.String).string,
            (records.getEventValue("timestamp") as SqlValue.Long).aLong
        )
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = columnsTypes

    /**
     * Leaves out _id, so idKey is never written through this list.
     */
    override fun toList(): List<EventParam> = listOf(
        EventParam("userId", SqlValue.Long(userId)),
        EventParam("type", SqlValue.Long(type.value)),
        EventParam("name", SqlValue.String(name)),
        EventParam("amount", SqlValue.Long(amount)),
        EventParam("source", SqlValue.String(source)),
        EventParam("timestamp", SqlValue.Long(timestamp)),
    )

    /**
     * Works on a fresh list from toList. An incoming param replaces the entry with the same name
     * only when the value differs, and names not in the list are ignored. The fields are then read
     * back from that list; for example, amount 10 with an incoming amount of 25 ends as 25. Type
     * is not read back, so it never changes here.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val list = toList()
        eventParams.forEach { param ->
            list.find { event -> event.name == param.name && event.value != param.value }?.
                    apply { value = param.value }
        }
        list.containsName("userId")?.also { userId = (it.value as SqlValue.Long).aLong }
        list.containsName("name")?.also { name = (it.value as SqlValue.String).string }
        list.containsName("amount")?.also { amount = (it.value as SqlValue.Long).aLong }
        list.containsName("source")?.also { source = (it.value as SqlValue.String).string }
        list.containsName("timestamp")?.also { timestamp = (it.value as SqlValue.Long).aLong }

    }

    /**
     * Omits idKey and timestamp.
     */
    override fun toString(): String {
        return "\t\t " +
                "\n\tuserId:$userId" +
                "\n\ttype:$type" +
                "\n\tname:$name" +
                "\n\tamount:$amount" +
                "\n\tsource:$source"
    }
}
