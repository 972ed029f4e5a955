/*
 * Maps a user's experiment-state row to and from the SQLite layer. init reads the five columns by
 * name, toList gives the four writable ones, and updateData merges named values through a toList
 * snapshot back into the fields. userId comes from IDeleteByUserId, and experimentId must hold the
 * Long key of an experiment row.
 */
package com.eltenix.analytics.internal.domain.events.abTests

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
 * A user's state in one experiment (abTestExperimentsState row); experimentId is the _id of the
 * abTestExperiments row.
 */
internal data class AbTestsExperimentState(
    override var idKey: Long = -1,
    override var userId: Long = -1,
    var experimentId: Long,
    var runAbility: String,
    var involvement: String
) : DbModel(), IDeleteByUserId {

    companion object {
        val columnsTypes: List<SelectParameter>
            get() = listOf(
                SelectParameter("_id", ColumnTypeLong),
                SelectParameter("userId", ColumnTypeLong),
                SelectParameter("experimentId", ColumnTypeLong),
                SelectParameter("runAbility", ColumnTypeString),
                SelectParameter("involvement", ColumnTypeString),
            )

        /**
         * runAbility and involvement are both strings passed by position, so swapping them
         * compiles yet stores each in the other's field.
         */
        fun init(records: SelectRecords): DbModel = AbTestsExperimentState(
            (records.getEventValue("_id") as SqlValue.Long).aLong,
            (records.getEventValue("userId") as SqlValue.Long).aLong,
            (records.getEventValue("experimentId") as SqlValue.Long).aLong,
            (records.getEventValue("runAbility") as SqlValue.String).string,
            (records.getEventValue("involvement") as SqlValue.String).string
        )
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = columnsTypes

    override fun toList(): List<EventParam> = listOf(
        EventParam("userId", SqlValue.Long(userId)),
        EventParam("experimentId", SqlValue.Long(experimentId)),
        EventParam("runAbility", SqlValue.String(runAbility)),
        EventParam("involvement", SqlValue.String(involvement)),
    )

    /**
     * Differing params overwrite their entries, then the four fields are read back. _id and
     * unknown names are ignored, and a wrong SqlValue subtype throws ClassCastException. With
     * duplicate names the last one wins, so [involvement="a", involvement="b"] leaves "b".
     */
    override fun updateData(eventParams: List<EventParam>) {
        val list = toList()
        eventParams.forEach { param ->
            list.find { event -> event.name == param.name && event.value != param.value }
                ?.apply { value = param.value }
        }
        list.containsName("userId")?.also { userId = (it.value as SqlValue.Long).aLong }
        list.containsName("experimentId")?.also { experimentId = (it.value as SqlValue.Long).aLong }
        list.containsName("runAbility")?.also { runAbility = (it.value as SqlValue.String).string }
        list.containsName("involvement")?.also { involvement = (it.value as SqlValue.String).string }
    }
}
