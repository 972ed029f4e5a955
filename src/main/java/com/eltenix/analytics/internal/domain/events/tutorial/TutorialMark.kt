/*
 * Stores one tutorial step per row for a user. init reads a selected record, toList gives userId
 * and step to write without _id, and updateData merges named values back into both fields. step is
 * kept as an int column, while the ids are long.
 */
package com.eltenix.analytics.internal.domain.events.tutorial

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.IDeleteByUserId
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeInt
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * Marks a tutorial step the user already sent, so each step is sent once.
 */
internal data class TutorialMark(
    override var idKey: Long = -1,
    override var userId: Long = -1,
    var step: Int
) : DbModel(), IDeleteByUserId {

    companion object {
        /**
         * A new list is built on each call. step is read through ColumnTypeInt, not
         * ColumnTypeLong.
         */
        fun getColumnsTypes() = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("userId", ColumnTypeLong),
            SelectParameter("step", ColumnTypeInt)
        )

        /**
         * A step stored as another SqlValue kind, such as Long, fails the cast to SqlValue.Int.
         */
        fun init(records: SelectRecords): DbModel = TutorialMark(
            (records.getEventValue("_id") as SqlValue.Long).aLong,
            (records.getEventValue("userId") as SqlValue.Long).aLong,
            (records.getEventValue("step") as SqlValue.Int).anInt
        )
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = getColumnsTypes()

    override fun toList(): List<EventParam> = listOf(
        EventParam("userId", SqlValue.Long(userId)),
        EventParam("step", SqlValue.Int(step))
    )

    /**
     * Unknown names are ignored, and with repeats the last value stays: step 1 with [step=2,
     * step=3] ends at 3.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val list = toList()
        eventParams.forEach { param ->
            list.find { it.name == param.name && it.value != param.value }?.apply { value = param.value }
        }
        list.containsName("userId")?.also { userId = (it.value as SqlValue.Long).aLong }
        // A step value that is not a SqlValue.Int throws ClassCastException.
        list.containsName("step")?.also { step = (it.value as SqlValue.Int).anInt }
    }
}
