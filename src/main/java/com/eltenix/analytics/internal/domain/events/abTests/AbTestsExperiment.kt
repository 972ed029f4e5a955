/*
 * Maps an A/B experiment row to and from the SQLite layer. columnsTypes and init read all nine
 * columns, _id included, while toList gives the eight writable ones. updateData merges named
 * values through a toList snapshot back into the fields. experimentId, creationDate and updateDate
 * have no defaults and must be given by the caller, while completionDate may be null and is
 * wrapped as LongOrNull.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeBoolean
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLongOrNull
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * An A/B experiment of the project (abTestExperiments row). parameters and conditions hold JSON
 * text; a null completionDate means the experiment has no end.
 */
internal data class AbTestsExperiment(
    override var idKey: Long = -1,
    var projectId: Long = -1,
    var experimentId: Long,
    var creationDate: Long,
    var updateDate: Long,
    var completionDate: Long?,
    var isTesting: Boolean = false,
    var parameters: String,
    var conditions: String
) : DbModel() {

    companion object {
        /**
         * This is a getter, not a stored list, so each access builds a new list;
         * getModelColumnsTypes therefore returns a fresh list on each call.
         */
        val columnsTypes: List<SelectParameter>
            get() = listOf(
                SelectParameter("_id", ColumnTypeLong),
                SelectParameter("projectId", ColumnTypeLong),
                SelectParameter("experimentId", ColumnTypeLong),
                SelectParameter("creationDate", ColumnTypeLong),
                SelectParameter("updateDate", ColumnTypeLong),
                SelectParameter("completionDate", ColumnTypeLongOrNull),
                SelectParameter("isTesting", ColumnTypeBoolean),
                SelectParameter("parameters", ColumnTypeString),
                SelectParameter("conditions", ColumnTypeString),
            )

        /**
         * experimentId, creationDate and updateDate are adjacent Longs, so a change of order here
         * compiles and swaps the values without error. Each value must be of the cast SqlValue
         * subtype, or a ClassCastException is thrown.
         */
        fun init(records: SelectRecords): DbModel = AbTestsExperiment(
            (records.getEventValue("_id") as SqlValue.Long).aLong,
            (records.getEventValue("projectId") as SqlValue.Long).aLong,
            (records.getEventValue("experimentId") as SqlValue.Long).aLong,
            (records.getEventValue("creationDate") as SqlValue.Long).aLong,
            (records.getEventValue("updateDate") as SqlValue.Long).aLong,
            (records.getEventValue("completionDate") as SqlValue.LongOrNull).aLong,
            (records.getEventValue("isTesting") as SqlValue.Boolean).aBoolean,
            (records.getEventValue("parameters") as SqlValue.String).string,
            (records.getEventValue("conditions") as SqlValue.String).string
        )
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = columnsTypes

    /**
     * Eight entries in the constructor's order after idKey. completionDate is wrapped as
     * LongOrNull, so a null end passes through.
     */
    override fun toList(): List<EventParam> = listOf(
        EventParam("projectId", SqlValue.Long(projectId)),
        EventParam("experimentId", SqlValue.Long(experimentId)),
        EventParam("creationDate", SqlValue.Long(creationDate)),
        EventParam("updateDate", SqlValue.Long(updateDate)),
        EventParam("completionDate", SqlValue.LongOrNull(completionDate)),
        EventParam("isTesting", SqlValue.Boolean(isTesting)),
        EventParam("parameters", SqlValue.String(parameters)),
        EventParam("conditions", SqlValue.String(conditions)),
    )

    /**
     * Example: [updateDate=SqlValue.Long(200), completionDate=SqlValue.LongOrNull(300)] on
     * updateDate 100 and completionDate null changes just those two entries, then all eight fields
     * are reassigned. Names outside the list, _id included, have no effect.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val list = toList()
        eventParams.forEach { param ->
            list.find { event -> event.name == param.name && event.value != param.value }
                ?.apply { value = param.value }
        }
        // Fields are set one by one in this order. A value of the wrong subtype throws at its
        // line, with the earlier fields already changed.
        list.containsName("projectId")?.also { projectId = (it.value as SqlValue.Long).aLong }
        list.containsName("experimentId")?.also { experimentId = (it.value as SqlValue.Long).aLong }
        list.containsName("creationDate")?.also { creationDate = (it.value as SqlValue.Long).aLong }
        list.containsName("updateDate")?.also { updateDate = (it.value as SqlValue.Long).aLong }
        list.containsName("completionDate")?.also { completionDate = (it.value as SqlValue.LongOrNull).aLong }
        list.containsName("isTesting")?.also { isTesting = (it.value as SqlValue.Boolean).aBoolean }
        list.containsName("parameters")?.also { parameters = (it.value as SqlValue.String).string }
        list.containsName("conditions")?.also { conditions = (it.value as SqlValue.String).string }
    }
}
