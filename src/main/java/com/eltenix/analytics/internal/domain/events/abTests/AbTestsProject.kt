/*
 * Maps one abTestProject row to and from the storage layer. init builds the object from selected
 * records by column name, columnsTypes lists the columns to select with their types, and toList
 * gives the values to write. updateData merges incoming named values into a snapshot taken from
 * toList and copies the merged result back into the fields. toList leaves out _id, so updateData
 * can never change idKey; only init or the constructor set it.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeStringOrNull
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * The project's A/B-test data (abTestProject row): the experiments version and the user
 * properties JSON the backend sent, if any.
 */
internal data class AbTestsProject(
    override var idKey: Long = -1,
    var projectId: Long = -1,
    var version: Long,
    var userProperties: String?
) : DbModel() {

    companion object {
        /**
         * This is a getter, so each access builds a new list. Its names must match the ones init
         * reads.
         */
        val columnsTypes: List<SelectParameter>
            get() = listOf(
                SelectParameter("_id", ColumnTypeLong),
                SelectParameter("projectId", ColumnTypeLong),
                SelectParameter("version", ColumnTypeLong),
                SelectParameter("userProperties", ColumnTypeStringOrNull),
            )

        /**
         * Each value is cast by column name and passed in constructor order. A missing column, or
         * a value of another SqlValue kind, makes its cast throw.
         */
        fun init(records: SelectRecords): DbModel = AbTestsProject(
            (records.getEventValue("_id") as SqlValue.Long).aLong,
            (records.getEventValue("projectId") as SqlValue.Long).aLong,
            (records.getEventValue("version") as SqlValue.Long).aLong,
            (records.getEventValue("userProperties") as SqlValue.StringOrNull).string
        )
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = columnsTypes

    override fun toList(): List<EventParam> = listOf(
        EventParam("projectId", SqlValue.Long(projectId)),
        EventParam("version", SqlValue.Long(version)),
        EventParam("userProperties", SqlValue.StringOrNull(userProperties)),
    )

    /**
     * Names in eventParams that toList lacks, such as _id, are ignored. If a name repeats, the
     * last value wins: with version 3 and [version=4, version=5], the first entry sets 4, the
     * second differs from 4 and sets 5.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val list = toList()
        eventParams.forEach { param ->
            list.find { event -> event.name == param.name && event.value != param.value }
                ?.apply { value = param.value }
        }
        // If a known name arrives with another SqlValue kind, this cast throws ClassCastException
        // after the snapshot is already changed.
        list.containsName("projectId")?.also { projectId = (it.value as SqlValue.Long).aLong }
        list.containsName("version")?.also { version = (it.value as SqlValue.Long).aLong }
        list.containsName("userProperties")?.also { userProperties = (it.value as SqlValue.StringOrNull).string }
    }
}
