package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * The sdkTools row: metadata is a JSON array, "[]" when empty.
 */
internal data class SdkTools(
    override var idKey: Long = -1,
    var metadata: String = "[]"
) : DbModel() {

    companion object {
        /**
         * metadata is expected to hold a JSON array, and a new row starts as "[]".
         */
        fun getColumnsTypes() = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("metadata", ColumnTypeString)
        )

        fun init(records: SelectRecords): DbModel = SdkTools(
            (records.getEventValue("_id") as SqlValue.Long).aLong,
            (records.getEventValue("metadata") as SqlValue.String).string
        )
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = getColumnsTypes()

    /**
     * _id is never written, and metadata is stored as text without checking that it is an array.
     */
    override fun toList(): List<EventParam> = listOf(EventParam("metadata", SqlValue.String(metadata)))

    override fun updateData(eventParams: List<EventParam>) {
        val list = toList()
        // Only a "metadata" param with a different value changes anything.
        eventParams.forEach { param ->
            list.find { it.name == param.name && it.value != param.value }?.apply { value = param.value }
        }
        list.containsName("metadata")?.also { metadata = (it.value as SqlValue.String).string }
    }
}
