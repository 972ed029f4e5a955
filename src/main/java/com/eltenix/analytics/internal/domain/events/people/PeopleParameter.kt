package com.eltenix.analytics.internal.domain.events.people

/**
 * One value of the user card: a string, a whole or decimal number, a boolean or a list of strings.
 */
sealed class PeopleParameter {

    /** The held value, as the plain Kotlin value of its kind. */
    abstract fun getValue(): Any

    /**
     * Each kind maps to one stored type name in json(properties) and back again in fromJson.
     */
    data class StringValue(val string: String) : PeopleParameter() {
        override fun getValue(): Any = string
    }

    data class LongValue(val long: Long) : PeopleParameter() {
        override fun getValue(): Any = long
    }

    data class DoubleValue(val double: Double) : PeopleParameter() {
        override fun getValue(): Any = double
    }

    data class BooleanValue(val boolean: Boolean) : PeopleParameter() {
        override fun getValue(): Any = boolean
    }

    data class ListValue(val list: List<String>) : PeopleParameter() {
        /**
         * getValue returns the held list itself, and valueForJson wraps it in a JSONArray before
         * writing.
         */
        override fun getValue(): Any = list
    }
}
