package com.eltenix.analytics.internal.storage.sqlite

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.SqlCommand.Companion.createSelection

/**
 * Reads and writes DbModel rows of the tables in SQLiteContracts. Every value goes in as a bound
 * parameter.
 */
internal class SQLiteStorage(context: Context) {
    private val base = SQLiteBase(context, SQLiteContracts)

    /**
     * Writes the model's toList() as a new row and gives the model the row's id.
     */
    fun insert(tableName: String, model: DbModel): Long {
        // SQLiteDatabase.insert returns -1 when the row cannot be written, and the model then
        // keeps -1 as its id.
        model.idKey = base.writableDatabase.insert(tableName, null, model.toList().toContentValues())
        return model.idKey
    }

    /**
     * Rows whose columns equal every value of where, in _id order, as their models.
     */
    fun select(tableName: String, columns: List<SelectParameter>, where: List<EventParam> = listOf()): List<DbModel> {
        // Every argument is bound as text.
        val args = where.map { it.value.toArgument() }.toTypedArray()
        // Rows come back ordered by _id.
        base.readableDatabase.query(
            tableName, columns.map { it.columnName }.toTypedArray(), where.createSelection(), args, null, null, "_id"
        ).use { cursor ->
            val models = mutableListOf<DbModel>()
            while (cursor.moveToNext()) {
                // modelCast picks the model type from the table name.
                models.add(SelectRecords(SqlCommand.getRecord(cursor, columns)).modelCast(tableName))
            }
            return models
        }
    }

    /**
     * Counts every row of the table.
     */
    fun count(tableName: String): Long = DatabaseUtils.queryNumEntries(base.readableDatabase, tableName)

    /**
     * Applies the changed values to the model through updateData, then rewrites its row.
     */
    fun update(tableName: String, model: DbModel, changes: List<EventParam> = listOf()) {
        // With no changes, the model is written back as it stands.
        if (changes.isNotEmpty()) model.updateData(changes)
        // The whole row is rewritten from the model and matched by its _id, so the model's idKey
        // must be that of a stored row.
        base.writableDatabase.update(tableName, model.toList().toContentValues(), "_id = ?", arrayOf(model.idKey.toString()))
    }

    /**
     * Deletes the rows matching every condition; criterion gives the comparison of number and
     * boolean values (strings match with LIKE first). No condition deletes every row.
     */
    fun delete(tableName: String, where: List<EventParam> = listOf(), criterion: RemoverPattern = RemoverPattern.Equal): Int {
        val selection = StringBuilder()
        val args = mutableListOf<String?>()
        where.forEach { SqlCommand.parseWhereParameter(it, selection, args, criterion) }
        // An empty selection becomes null, which deletes every row. The count of deleted rows is
        // returned.
        return base.writableDatabase.delete(tableName, selection.toString().ifEmpty { null }, args.toTypedArray())
    }

    /**
     * Booleans are stored as 1 and 0, the same text toArgument binds, so a where on a boolean
     * column matches.
     */
    private fun List<EventParam>.toContentValues() = ContentValues().also { values ->
        forEach { param ->
            when (val value = param.value) {
                is SqlValue.String -> values.put(param.name, value.string)
                is SqlValue.StringOrNull -> values.put(param.name, value.string)
                is SqlValue.Int -> values.put(param.name, value.anInt)
                is SqlValue.IntOrNull -> values.put(param.name, value.anInt)
                is SqlValue.Long -> values.put(param.name, value.aLong)
                is SqlValue.LongOrNull -> values.put(param.name, value.aLong)
                is SqlValue.Double -> values.put(param.name, value.aDouble)
                is SqlValue.DoubleOrNull -> values.put(param.name, value.aDouble)
                is SqlValue.Boolean -> values.put(param.name, if (value.aBoolean) 1 else 0)
            }
        }
    }

    private fun SqlValue.toArgument(): String? = when (this) {
        is SqlValue.String -> string
        is SqlValue.StringOrNull -> string
        is SqlValue.Int -> anInt.toString()
        is SqlValue.IntOrNull -> anInt?.toString()
        is SqlValue.Long -> aLong.toString()
        is SqlValue.LongOrNull -> aLong?.toString()
        is SqlValue.Double -> aDouble.toString()
        is SqlValue.DoubleOrNull -> aDouble?.toString()
        is SqlValue.Boolean -> if (aBoolean) "1" else "0"
    }
}
