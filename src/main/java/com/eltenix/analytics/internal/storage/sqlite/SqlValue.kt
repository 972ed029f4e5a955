package com.eltenix.analytics.internal.storage.sqlite

/**
 * Represents a value that can be stored in an SQLite database. This class is used to abstract
 * the underlying data type when performing database operations.
 */
sealed class SqlValue {

    /**
     * Represents a non-null [String] value.
     * @param string The string value to store.
     */
    data class String(val string: kotlin.String) : SqlValue()

    /**
     * Represents a nullable [String] value.
     * @param string The string value to store, or null if the value should be NULL.
     */
    data class StringOrNull(val string: kotlin.String?) : SqlValue()

    /**
     * Represents a non-null [Int] value.
     * @param anInt The integer value to store.
     */
    data class Int(val anInt: kotlin.Int) : SqlValue()

    /**
     * Represents a nullable [Int] value.
     * @param anInt The integer value to store, or null if the value should be NULL.
     */
    data class IntOrNull(val anInt: kotlin.Int?) : SqlValue()

    /**
     * Represents a non-null [Long] value.
     * @param aLong The long value to store.
     */
    data class Long(val aLong: kotlin.Long) : SqlValue()

    /**
     * Represents a nullable [Long] value.
     * @param aLong The long value to store, or null if the value should be NULL.
     */
    data class LongOrNull(val aLong: kotlin.Long?) : SqlValue()

    /**
     * Represents a non-null [Double] value.
     * @param aDouble The double value to store.
     */
    data class Double(val aDouble: kotlin.Double) : SqlValue()

    /**
     * Represents a nullable [Double] value.
     * @param aDouble The double value to store, or null if the value should be NULL.
     */
    data class DoubleOrNull(val aDouble: kotlin.Double?) : SqlValue()

    /**
     * Represents a non-null [Boolean] value.
     * @param aBoolean The boolean value to store.
     */
    data class Boolean(val aBoolean: kotlin.Boolean) : SqlValue()
}
