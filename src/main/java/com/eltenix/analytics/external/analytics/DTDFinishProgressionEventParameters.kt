package com.eltenix.analytics.external.analytics

/**
 * Parameters of a finished progression. A [duration] of 0 or less (in seconds) lets the SDK
 * measure it from the start; [spent] and [earned] map currency names to amounts.
 */
public class DTDFinishProgressionEventParameters(
    public var successfulCompletion: Boolean,
    public var duration: Int = 0,
    public var spent: Map<String, Long>? = null,
    public var earned: Map<String, Long>? = null,
    public var source: String? = null,
    public var difficulty: Int? = null
) {
    /**
     * toMap makes new maps, so later changes to the caller's maps do not reach the clone; the keys
     * and amounts themselves are immutable values.
     */
    public fun clone(): DTDFinishProgressionEventParameters = DTDFinishProgressionEventParameters(
        successfulCompletion, duration, spent?.toMap(), earned?.toMap(), source, difficulty
    )
}
