/*
 * Maps a users row to and from the SQLite layer. init reads the ten selected columns by name into
 * the constructor, toList gives the nine writable ones, and updateData merges named values into a
 * snapshot of toList before copying them all back into the fields. level is the one Int column,
 * read as SqlValue.Int and declared as ColumnTypeInt. sessionId and the two timestamps may be
 * null.
 */
package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeBoolean
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeInt
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLongOrNull
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeStringOrNull
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * A row of the users table. userId is the app's id for the user (null before one is set), while
 * idKey is the row key the user's other rows refer to. sessionId is null until a session starts.
 */
internal data class User(
    override var idKey: Long = -1,
    var projectId: Long = -1,
    var level: Int = 1,
    var sessionId: Long? = null,
    var userId: String? = null,
    var previousUserId: String? = null,
    var lastForegroundTime: Long? = null,
    var lastBackgroundTime: Long? = null,
    var isDefaultUser: Boolean = false,
    var isResourceAggregationEnable: Boolean = true
) : DbModel() {

    companion object {
        /**
         * Each call builds a new list. level must stay ColumnTypeInt here to match the
         * SqlValue.Int cast in init and the SqlValue.Int wrapper in toList.
         */
        fun getColumnsTypes() = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("projectId", ColumnTypeLong),
            SelectParameter("level", ColumnTypeInt),
            SelectParameter("sessionId", ColumnTypeLongOrNull),
            SelectParameter("userId", ColumnTypeStringOrNull),
            SelectParameter("previousUserId", ColumnTypeStringOrNull),
            SelectParameter("lastForegroundTime", ColumnTypeLongOrNull),
            SelectParameter("lastBackgroundTime", ColumnTypeLongOrNull),
            SelectParameter("isDefaultUser", ColumnTypeBoolean),
            SelectParameter("isResourceAggregationEnable", ColumnTypeBoolean)
        )

        /**
         * Order follows the constructor. userId and previousUserId are adjacent StringOrNull
         * values, and lastForegroundTime and lastBackgroundTime are adjacent LongOrNull values, so
         * swapping either pair compiles yet mixes the data.
         */
        fun init(records: SelectRecords): DbModel = User(
            (records.getEventValue("_id") as SqlValue.Long).aLong,
            (records.getEventValue("projectId") as SqlValue.Long).aLong,
            (records.getEventValue("level") as SqlValue.Int).anInt,
            (records.getEventValue("sessionId") as SqlValue.LongOrNull).aLong,
            (records.getEventValue("userId") as SqlValue.StringOrNull).string,
            (records.getEventValue("previousUserId") as SqlValue.StringOrNull).string,
            (records.getEventValue("lastForegroundTime") as SqlValue.LongOrNull).aLong,
            (records.getEventValue("lastBackgroundTime") as SqlValue.LongOrNull).aLong,
            (records.getEventValue("isDefaultUser") as SqlValue.Boolean).aBoolean,
            (records.getEventValue("isResourceAggregationEnable") as SqlValue.Boolean).aBoolean
        )
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = getColumnsTypes()

    /**
     * Nine entries, with _id excluded. Each value is wrapped in the subtype that updateData's
     * casts expect, so the two must change together.
     */
    override fun toList(): List<EventParam> = listOf(
        EventParam("projectId", SqlValue.Long(projectId)),
        EventParam("level", SqlValue.Int(level)),
        EventParam("sessionId", SqlValue.LongOrNull(sessionId)),
        EventParam("userId", SqlValue.StringOrNull(userId)),
        EventParam("previousUserId", SqlValue.StringOrNull(previousUserId)),
        EventParam("lastForegroundTime", SqlValue.LongOrNull(lastForegroundTime)),
        EventParam("lastBackgroundTime", SqlValue.LongOrNull(lastBackgroundTime)),
        EventParam("isDefaultUser", SqlValue.Boolean(isDefaultUser)),
        EventParam("isResourceAggregationEnable", SqlValue.Boolean(isResourceAggregationEnable))
    )

    /**
     * Only entries whose name matches and whose value differs are overwritten, then all nine
     * fields are reassigned. Example: [level=SqlValue.Int(3), sessionId=SqlValue.LongOrNull(null)]
     * on level 1 and sessionId 42 yields level 3 and sessionId null. Passing level as
     * SqlValue.Long throws ClassCastException at its cast.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val list = toList()
        eventParams.forEach { param ->
            list.find { it.name == param.name && it.value != param.value }?.apply { value = param.value }
        }
        // projectId is reassigned first. A failed cast on a later entry leaves the earlier fields
        // already updated.
        list.containsName("projectId")?.also { projectId = (it.value as SqlValue.Long).aLong }
        list.containsName("level")?.also { level = (it.value as SqlValue.Int).anInt }
        list.containsName("sessionId")?.also { sessionId = (it.value as SqlValue.LongOrNull).aLong }
        list.containsName("userId")?.also { userId = (it.value as SqlValue.StringOrNull).string }
        list.containsName("previousUserId")?.also { previousUserId = (it.value as SqlValue.StringOrNull).string }
        list.containsName("lastForegroundTime")?.also { lastForegroundTime = (it.value as SqlValue.LongOrNull).aLong }
        list.containsName("lastBackgroundTime")?.also { lastBackgroundTime = (it.value as SqlValue.LongOrNull).aLong }
        list.containsName("isDefaultUser")?.also { isDefaultUser = (it.value as SqlValue.Boolean).aBoolean }
        list.containsName("isResourceAggregationEnable")?.also {
            isResourceAggregationEnable = (it.value as SqlValue.Boolean).aBoolean
        }
    }
}
