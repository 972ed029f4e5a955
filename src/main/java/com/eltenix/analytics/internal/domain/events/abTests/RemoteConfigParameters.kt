/*
 * Maps one remoteConfigParameters row, keyed by user as well as project, to and from the storage
 * layer. init reads a selected record back into an object. toList gives the five values to write,
 * without _id. updateData takes named values, merges them into a fresh snapshot from toList and
 * then writes each known column back into its field. Because idKey is part of the data class, two
 * objects with equal contents but different ids are not equal.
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
 * A user's remote parameters (remoteConfigParameters row): the remote version they came with, and
 * the defaults and parameters as JSON text.
 */
internal data class RemoteConfigParameters(
    override var idKey: Long = -1,
    var projectId: Long = -1,
    override var userId: Long = -1,
    var remoteVersion: Long = 0,
    var defaults: String,
    var parameters: String
) : DbModel(), IDeleteByUserId {

    companion object {
        /**
         * A new list is built on each access. remoteVersion, defaults and parameters are non-null
         * string or long columns, unlike the nullable userProperties of AbTestsProject.
         */
        val columnsTypes: List<SelectParameter>
            get() = listOf(
                SelectParameter("_id", ColumnTypeLong),
                SelectParameter("projectId", ColumnTypeLong),
                SelectParameter("userId", ColumnTypeLong),
                SelectParameter("remoteVersion", ColumnTypeLong),
                SelectParameter("defaults", ColumnTypeString),
                SelectParameter("parameters", ColumnTypeString),
            )

        /**
         * The arguments follow constructor order: _id, projectId, userId, remoteVersion, defaults,
         * parameters. A column that is absent or holds another SqlValue kind fails its cast.
         * defaults and parameters are taken as plain text; no JSON is parsed here.
         */
        fun init(records: SelectRecords): DbModel = RemoteConfigParameters(
            (records.getEventValue("_id") as SqlValue.Long).aLong,
            (records.getEventValue("projectId") as SqlValue.Long).aLong,
            (records.getEventValue("userId") as SqlValue.Long).aLong,
            (records.getEventValue("remoteVersion") as SqlValue.Long).aLong,
            (records.getEventValue("defaults") as SqlValue.String).string,
            (records.getEventValue("parameters") as SqlValue.String).string
        )
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = columnsTypes

    /**
     * remoteVersion defaults to 0 rather than -1, so an object built without it writes 0.
     */
    override fun toList(): List<EventParam> = listOf(
        EventParam("projectId", SqlValue.Long(projectId)),
        EventParam("userId", SqlValue.Long(userId)),
        EventParam("remoteVersion", SqlValue.Long(remoteVersion)),
        EventParam("defaults", SqlValue.String(defaults)),
        EventParam("parameters", SqlValue.String(parameters)),
    )

    /**
     * Only the entry whose name matches and whose value differs is replaced, so equal values leave
     * the snapshot as it was. For a name given twice, the later value is what stays. Example:
     * remoteVersion 2 with [remoteVersion=7, remoteVersion=2] ends at 2.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val list = toList()
        eventParams.forEach { param ->
            list.find { event -> event.name == param.name && event.value != param.value }
                ?.apply { value = param.value }
        }
        // Every name written by toList is copied back, so fields not named in eventParams keep
        // their current values.
        list.containsName("projectId")?.also { projectId = (it.value as SqlValue.Long).aLong }
        list.containsName("userId")?.also { userId = (it.value as SqlValue.Long).aLong }
        list.containsName("remoteVersion")?.also { remoteVersion = (it.value as SqlValue.Long).aLong }
        list.containsName("defaults")?.also { defaults = (it.value as SqlValue.String).string }
        // A parameters value that is not a SqlValue.String throws here.
        list.containsName("parameters")?.also { parameters = (it.value as SqlValue.String).string }
    }
}
