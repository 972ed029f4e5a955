package com.eltenix.analytics.internal.validator

/**
 * A validated ad impression, as it is sent.
 */
internal data class ValidateAdImpressionData(
    val network: String,
    val revenue: Double,
    val placement: String?,
    val unit: String?
)
