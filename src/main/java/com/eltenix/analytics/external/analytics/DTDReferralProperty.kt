package com.eltenix.analytics.external.analytics

/**
 * Keys of the utm data passed to referrer.
 */
public enum class DTDReferralProperty {
    /**
     * One constant for each utm field.
     */
    Source,
    Medium,
    Campaign,
    Content,
    Term
}
