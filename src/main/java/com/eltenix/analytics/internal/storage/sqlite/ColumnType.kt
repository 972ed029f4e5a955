package com.eltenix.analytics.internal.storage.sqlite

/**
 * Column types the schema contracts can declare.
 */
internal sealed class ColumnType {
    object INTEGER : ColumnType()
    object TEXT : ColumnType()
}
