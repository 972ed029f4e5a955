package com.eltenix.analytics.internal.utils

/**
 * An empty id, or one made only of zeros such as "00000000-0000-0000-0000-000000000000", is not a
 * real advertising id.
 */
internal fun String.isInvalidAdvertisingId(): Boolean = isBlank() || all { it == '0' || it == '-' }
