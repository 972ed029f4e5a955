package com.eltenix.analytics.internal.backend

/**
 * Folds a String field into a running hashCode: (result + string.hashCode()) * prime.
 */
internal object HashHelper {
    /**
     * Int overflow wraps silently. For example, result 0, "a" (hashCode 97) and prime 31 give 97 *
     * 31 = 3007.
     */
    fun hash(string: String, result: Int, prime: Int): Int = (result + string.hashCode()) * prime
}
