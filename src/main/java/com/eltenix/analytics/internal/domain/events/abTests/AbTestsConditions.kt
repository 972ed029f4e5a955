/*
 * Maps A/B test condition operator strings to constants.
 */
package com.eltenix.analytics.internal.domain.events.abTests

internal enum class AbTestsConditions(val value: String) {
    IN( "IN"),
    NOT_IN("NOT IN"),
    LESS("<"),
    MORE(">"),
    EQUALS("=="),
    NOT_EQUALS("!="),
    MORE_OR_EQUAL(">="),
    LESS_OR_EQUAL("<="),
    BOOLEAN("boolean");

    companion object {
        /**
         * This is an exact, case-sensitive match, so "NOT IN" gives NOT_IN and unknown text gives
         * null.
         */
        fun contains(key: String): AbTestsConditions? {
            return values().find { it.value == key }
        }
    }
}
