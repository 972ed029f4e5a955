/*
 * Stores a user's property card as a database row holding idKey and userId, the properties map
 * with its JSON text, the changed keys, and updated and cleared flags. toList turns the fields
 * into named SqlValue parameters for writing, and updateData merges incoming parameters back into
 * the fields. The companion's init rebuilds a card from a selected row whose columns follow
 * getColumnsTypes.
 */
package com.eltenix.analytics.internal.domain.events.people

import com.eltenix.analytics.internal.backend.HashHelper
import com.eltenix.analytics.internal.backend.LongHashMixer
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeBoolean
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

data class PeopleCard(
    override var idKey: Long = -1,
    var userId: Long = -1,
    var json: String = "",
    var properties: MutableMap<String, PeopleParameter> = mutableMapOf(),
    var changedKeys: MutableList<String> = mutableListOf(),
    var updated: Boolean = false,
    var cleared: Boolean = false
) :
    DbModel() {

    override fun getModelColumnsTypes(): List<SelectParameter> {
        return getColumnsTypes()
    }

    /**
     * Starts from the current fields via toList and overwrites any parameter whose name matches an
     * incoming one with a different value. It then copies userId, json, updated and cleared back,
     * while changedKeys and properties keep their current values. Each incoming value must be the
     * SqlValue subtype of its column, or the cast throws.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val params = toList()
        eventParams.forEach { eventParam ->
            params.firstOrNull { it.name == eventParam.name && it.value != eventParam.value }
                ?.let {
                    it.value = eventParam.value
                }
        }
        containsName(params, "userId")?.let {
            userId = (it.value as SqlValue.Long).aLong
        }
        containsName(params, "json")?.let {
            json = (it.value as SqlValue.String).string
        }
        containsName(params, "updated")?.let {
            updated = (it.value as SqlValue.Boolean).aBoolean
        }
        containsName(params, "cleared")?.let {
            cleared = (it.value as SqlValue.Boolean).aBoolean
        }
    }

    override fun toList(): List<EventParam> {
        return listOf(
            EventParam("userId", SqlValue.Long(userId)),
            EventParam("json", SqlValue.String(json(properties))),
            EventParam("changedKeys", SqlValue.String(json(changedKeys))),
            EventParam("updated", SqlValue.Boolean(updated)),
            EventParam("cleared", SqlValue.Boolean(cleared))
        )
    }

    companion object {
        /**
         * The order and types here must match the casts in init. _id maps to idKey and is not
         * written by toList.
         */
        fun getColumnsTypes(): List<SelectParameter> = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("userId", ColumnTypeLong),
            SelectParameter("json", ColumnTypeString),
            SelectParameter("changedKeys", ColumnTypeString),
            SelectParameter("updated", ColumnTypeBoolean),
            SelectParameter("cleared", ColumnTypeBoolean)
        )

        internal fun init(records: SelectRecords): DbModel {
            // The raw text is kept in the json field and is also passed to fromJson to build the
            // properties map.
            val json = (records.getEventValue("json") as SqlValue.String).string
            val keys = (records.getEventValue("changedKeys") as SqlValue.String).string
            return PeopleCard(
                (records.getEventValue("_id") as SqlValue.Long).aLong,
                (records.getEventValue("userId") as SqlValue.Long).aLong,
                json,
                fromJson(json),
                getChangedKeys(keys),
                (records.getEventValue("updated") as SqlValue.Boolean).aBoolean,
                (records.getEventValue("cleared") as SqlValue.Boolean).aBoolean
            )
        }
    }

    /**
     * Unlike CheaterMark and People, every constructor value takes part, including idKey, so the
     * same user loaded under different row ids is not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PeopleCard) return false

        if (idKey != other.idKey) return false
        if (userId != other.userId) return false
        if (json != other.json) return false
        if (properties != other.properties) return false
        if (changedKeys != other.changedKeys) return false
        if (updated != other.updated) return false
        if (cleared != other.cleared) return false

        return true
    }

    /**
     * Each field is folded into result, which is then multiplied by 31. The last field, cleared,
     * is added without the final multiply.
     */
    override fun hashCode(): Int {
        var result = idKey.hashCode() * 31
        result = LongHashMixer.mix(userId, result, 31)
        result = HashHelper.hash(json, result, 31)
        result = (result + properties.hashCode()) * 31
        result = (result + changedKeys.hashCode()) * 31
        result = (result + (if (updated) 1 else 0)) * 31
        result += (if (cleared) 1 else 0)
        return result
    }
}
