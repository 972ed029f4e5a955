/*
 * Converts between EventParam lists and the cursors and selection strings of Android SQLite.
 * getRecord reads the current cursor row into typed EventParam values, which is the same
 * List<EventParam> shape SelectRecords holds. createSelection and parseWhereParameter work in the
 * other direction: they build WHERE text with ? placeholders and a parallel list of string
 * arguments. Column names go into the SQL text directly, while values travel only through the
 * argument list, so placeholders and arguments must stay in step.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.annotation.SuppressLint
import android.database.Cursor

import com.eltenix.analytics.internal.storage.EventParam

internal class SqlCommand {

    internal companion object {

        /**
         * Builds one equality clause per parameter, joined with " and ": for example, [id, name]
         * gives "id = ? and name = ?". Values are not included, so the caller must bind them in
         * the same order. An empty list returns null, which Android query methods read as no WHERE
         * clause.
         */
        internal fun List<EventParam>.createSelection(): String? {
            if (this.isEmpty()) {
                return null
            }
            val selectionBuilder = StringBuilder()
            for (parameter in this) {
                if (selectionBuilder.isNotEmpty()) {
                    selectionBuilder.append(" and ")
                }
                selectionBuilder.append("${parameter.name} = ?")
            }
            return selectionBuilder.toString()
        }

        @SuppressLint("Range")
        internal fun getRecord(cursor: Cursor, columns: List<SelectParameter>): List<EventParam> {
            return columns.map {
                when (it.columnType) {
                    is ColumnTypeString -> getString(cursor, it.columnName)
                    is ColumnTypeInt -> getInt(cursor, it.columnName)
                    is ColumnTypeLong -> getLong(cursor, it.columnName)
                    is ColumnTypeDouble -> getDouble(cursor, it.columnName)
                    is ColumnTypeBoolean -> getBoolean(cursor, it.columnName)
                    is ColumnTypeStringOrNull -> getStringOrNull(cursor, it.columnName)
                    is ColumnTypeIntOrNull -> getIntOrNull(cursor, it.columnName)
                    is ColumnTypeLongOrNull -> getLongOrNull(cursor, it.columnName)
                    is ColumnTypeDoubleOrNull -> getDoubleOrNull(cursor, it.columnName)
                }
            }
        }

        /**
         * Appends one clause to selection and, for handled types, one argument to
         * selectionArgsList. A non-empty builder gets " and " first, so repeated calls on the same
         * builder AND the clauses together.
         */
        internal fun parseWhereParameter(param: EventParam, selection: StringBuilder, selectionArgsList: MutableList<String?>, criterion: RemoverPattern) {
            when (param.value) {
                is SqlValue.Int -> {
                    addNumber(param, selection, selectionArgsList, criterion)
                }
                is SqlValue.Long -> {
                    addNumber(param, selection, selectionArgsList, criterion)
                }
                is SqlValue.Double -> {
                    addNumber(param, selection, selectionArgsList, criterion)
                }
                is SqlValue.String -> {
                    if (selection.isNotEmpty()) {
                        selection.append(" and ")
                    }
                    // The first string clause in the whole selection uses LIKE ?; once the text
                    // contains LIKE, later string clauses use criterion instead. For example,
                    // strings a then b with criterion C give "a LIKE ? and bC".
                    if (!selection.contains("LIKE")) {
                        selection.append("${param.name} LIKE ?")
                    } else {
                        selection.append("${param.name}${criterion.value}")
                    }
                    selectionArgsList.add((param.value as SqlValue.String).string)
                }
                is SqlValue.Boolean -> {
                    if (selection.isNotEmpty()) {
                        selection.append(" and ")
                    }
                    selection.append("${param.name}${criterion.value}")
                    // Booleans are matched as "1" or "0", the same encoding getBoolean reads back.
                    selectionArgsList.add(if ((param.value as SqlValue.Boolean).aBoolean) "1" else "0")
                }
                is SqlValue.StringOrNull -> {
                    if (selection.isNotEmpty()) {
                        selection.append(" and ")
                    }
                    if (!selection.contains("LIKE")) {
                        selection.append("${param.name} LIKE ?")
                    } else {
                        selection.append("${param.name}${criterion.value}")
                    }
                    // Unlike the String branch, the argument added here may be null.
                    selectionArgsList.add((param.value as SqlValue.StringOrNull).string)
                }
                else -> {}
            }
        }

        /**
         * Serves the Int, Long and Double branches. The column name is followed directly by
         * criterion.value, and the number is passed as its toString text, so a Double 2.0 becomes
         * "2.0".
         */
        private fun addNumber(
            param: EventParam,
            selection: StringBuilder,
            selectionArgsList: MutableList<String?>,
            criterion: RemoverPattern
        ) {
            if (selection.isNotEmpty()) {
                selection.append(" and ")
            }
            selection.append(param.name + criterion.value)
            when (param.value) {
                is SqlValue.Int -> selectionArgsList.add((param.value as SqlValue.Int).anInt.toString())
                is SqlValue.Long -> selectionArgsList.add((param.value as SqlValue.Long).aLong.toString())
                is SqlValue.Double -> selectionArgsList.add((param.value as SqlValue.Double).aDouble.toString())
                else -> {}
            }
        }

        /**
         * The non-null getters read the current row without an isNull check, so the column is
         * expected to hold a value.
         */
        private fun getLong(cursor: Cursor, name: String): EventParam {
            val eventValue = SqlValue.Long(cursor.getLong(cursor.getColumnIndex(name)))
            return EventParam(name, eventValue)
        }

        private fun getInt(cursor: Cursor, name: String): EventParam {
            val eventValue = SqlValue.Int(cursor.getInt(cursor.getColumnIndex(name)))
            return EventParam(name, eventValue)
        }

        private fun getDouble(cursor: Cursor, name: String): EventParam {
            val eventValue = SqlValue.Double(cursor.getDouble(cursor.getColumnIndex(name)))
            return EventParam(name, eventValue)
        }

        @SuppressLint("NullAnnotationMismatch")
        private fun getString(cursor: Cursor, name: String): EventParam {
            val eventValue = SqlValue.String(cursor.getString(cursor.getColumnIndex(name)))
            return EventParam(name, eventValue)
        }

        // 1 == true
        private fun getBoolean(cursor: Cursor, name: String): EventParam {
            // Only a stored 1 reads as true; 0, 2 or any other integer reads as false.
            val value = cursor.getInt(cursor.getColumnIndex(name)) == 1
            val eventValue = SqlValue.Boolean(value)
            return EventParam(name, eventValue)
        }

        @SuppressLint("Range")
        private fun getStringOrNull(cursor: Cursor, name: String): EventParam {
            // Starts from a null-valued wrapper and reads the column only when it is not SQL NULL,
            // so NULL stays distinct from a stored empty string.
            var eventValue: SqlValue.StringOrNull = SqlValue.StringOrNull(null)
            if (!cursor.isNull(cursor.getColumnIndex(name))) {
                eventValue = SqlValue.StringOrNull(cursor.getString(cursor.getColumnIndex(name)))

            }
            return EventParam(name, eventValue)
        }

        @SuppressLint("Range")
        private fun getIntOrNull(cursor: Cursor, name: String): EventParam {
            // Uses the same NULL check, so a NULL column gives IntOrNull(null) rather than a
            // number.
            var eventValue: SqlValue.IntOrNull = SqlValue.IntOrNull(null)
            if (!cursor.isNull(cursor.getColumnIndex(name))) {
                eventValue = SqlValue.IntOrNull(cursor.getInt(cursor.getColumnIndex(name)))

            }
            return EventParam(name, eventValue)
        }

        @SuppressLint("Range")
        private fun getLongOrNull(cursor: Cursor, name: String): EventParam {
            // Uses the same NULL check, so a NULL column gives LongOrNull(null).
            var eventValue: SqlValue.LongOrNull = SqlValue.LongOrNull(null)
            if (!cursor.isNull(cursor.getColumnIndex(name))) {
                eventValue = SqlValue.LongOrNull(cursor.getLong(cursor.getColumnIndex(name)))

            }
            return EventParam(name, eventValue)
        }

        @SuppressLint("Range")
        private fun getDoubleOrNull(cursor: Cursor, name: String): EventParam {
            // Uses the same NULL check, so a NULL column gives DoubleOrNull(null).
            var eventValue: SqlValue.DoubleOrNull = SqlValue.DoubleOrNull(null)
            if (!cursor.isNull(cursor.getColumnIndex(name))) {
                eventValue = SqlValue.DoubleOrNull(cursor.getDouble(cursor.getColumnIndex(name)))

            }
            return EventParam(name, eventValue)
        }
    }
}
