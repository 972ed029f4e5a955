package com.eltenix.analytics.internal.backend

/**
 * Folds a Long field into a running hashCode: (result + value.hashCode()) * prime.
 */
internal object LongHashMixer {
    /**
     * Long.hashCode XORs the high and low 32 bits, so 1L contributes 1. Overflow wraps.
     */
    fun mix(value: Long, result: Int, prime: Int): Int = (result + value.hashCode()) * prime
}
