/*
 * Maps one per-user resource row (type, name, amount) between SQLite and the model. init builds it
 * from SelectRecords by casting each column to the SqlValue kind that getColumnsTypes declares.
 * toList gives the parameters to write. updateData merges incoming parameters into that list and
 * copies name and amount back into the fields.
 */
package com.eltenix.analytics.internal.domain.events.currencyAccrual

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.IDeleteByUserId
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

internal data class LevelResource(
    override var idKey: Long = -1,
    override var userId: Long = -1,
    val type: LevelResourceType,
    var name: String,
    var amount: Long
) : DbModel(), IDeleteByUserId {

    companion object {
        fun getColumnsTypes() = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("userId", ColumnTypeLong),
            SelectParameter("type", ColumnTypeLong),
            SelectParameter("name", ColumnTypeString),
            SelectParameter("amount", ColumnTypeLong)
        )

        /**
         * Each cast throws ClassCastException if a column holds another SqlValue kind, and an
         * unknown type code makes fromLong throw.
         */
        fun init(records: SelectRecords): DbModel {
            return LevelResource(
                (records.getEventValue("_id") as SqlValue.Long).aLong,
                (records.getEventValue("userId") as SqlValue.Long).aLong,
                LevelResourceType.fromLong((records.getEventValue("type") as SqlValue.Long).aLong),
                (records.getEventValue("name") as SqlValue.String).string,
                (records.getEventValue("amount") as SqlValue.Long).aLong,
            )
        }
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = getColumnsTypes()

    /**
     * _id is left out, so idKey never appears among the written parameters.
     */
    override fun toList(): List<EventParam> {
        return listOf(
            EventParam("userId", SqlValue.Long(userId)),
            EventParam("type", SqlValue.Long(type.value)),
            EventParam("name", SqlValue.String(name)),
            EventParam("amount", SqlValue.Long(amount))
        )
    }

    /**
     * A parameter replaces a list entry only when the names match and the values differ. Names not
     * in the list are ignored. Only name and amount are copied back, so a changed userId or type
     * does not reach the fields. For example, [amount=5] sets amount to 5.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val list = toList()
        for (parameter in eventParams) {
            list.find { it.name == parameter.name && it.value != parameter.value }?.apply {
                value = parameter.value
            }
        }
        // this@LevelResource is needed because, inside apply, a bare name would refer to the
        // EventParam's own name.
        containsName(list, "name")?.apply { this@LevelResource.name = (value as SqlValue.String).string }
        containsName(list, "amount")?.apply { amount = (value as SqlValue.Long).aLong }
    }

    override fun toString(): String {
        // idKey is not printed.
        return "\t\t \n\tuserId:$userId\n\ttype:$type\n\tname:$name\n\tamount:$amount"
    }
}
