package com.eltenix.analytics.external.analytics

/**
 * How a currency amount was accrued; [value] is the stored form.
 */
public enum class DTDAccrualType(public val value: Long) {
    /**
     * Only 0 and 1 are defined; getAccrualType throws for any other stored value.
     */
    Earned(0),
    Bought(1)
}

/**
 * Throws NoSuchElementException when no type has the given value.
 */
internal fun getAccrualType(value: Long): DTDAccrualType = DTDAccrualType.values().first { it.value == value }

/**
 * Both functions would otherwise compile to getAccrualType(long) in the same file class and clash
 * on the JVM.
 */
@JvmName("toAccrualType")
internal fun Long.getAccrualType(): DTDAccrualType = getAccrualType(this)
