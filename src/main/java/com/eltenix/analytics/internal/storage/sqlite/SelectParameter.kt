/*
 * Pairs a column name with its ColumnType as a value-compared data class.
 */
package com.eltenix.analytics.internal.storage.sqlite

data class SelectParameter(val columnName: String, val columnType: ColumnType)
