/*
 * Resource kinds, each paired with the Long code stored in the type column.
 */
package com.eltenix.analytics.internal.domain.events.currencyAccrual

enum class LevelResourceType constructor(val value: Long) {

    Earned(0),
    Bought(1),
    Spent(2);

    companion object {
        /**
         * Throws NoSuchElementException for any code other than 0, 1 or 2.
         */
        fun fromLong(value: Long) = LevelResourceType.values().first { it.value == value }
    }

}
