package com.eltenix.analytics.internal.domain.events.abTests

/**
 * What the device knows of the user for matching experiment audiences.
 */
internal data class AudienceLocalData(
    val screenInches: Double,
    val country: String?,
    val language: String,
    val level: Int
)
