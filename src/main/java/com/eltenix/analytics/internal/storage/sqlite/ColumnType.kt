/*
 * Lists column value kinds as sealed singletons so a when over them is exhaustive; every kind but
 * Boolean has an OrNull twin.
 */
package com.eltenix.analytics.internal.storage.sqlite

sealed class ColumnType

object ColumnTypeString : ColumnType()
object ColumnTypeStringOrNull : ColumnType()
object ColumnTypeInt : ColumnType()
object ColumnTypeIntOrNull : ColumnType()
object ColumnTypeLong : ColumnType()
object ColumnTypeLongOrNull : ColumnType()
object ColumnTypeDouble : ColumnType()
object ColumnTypeDoubleOrNull : ColumnType()
object ColumnTypeBoolean : ColumnType()
