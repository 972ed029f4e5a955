package com.eltenix.analytics.external.analytics

/**
 * Parameters of a started progression: where the player came from and the difficulty.
 */
public class DTDStartProgressionEventParameters(
    public var source: String? = null,
    public var difficulty: Int? = null
) {
    /**
     * Both fields hold immutable values, so this shallow copy shares nothing that can change.
     */
    public fun clone(): DTDStartProgressionEventParameters = DTDStartProgressionEventParameters(source, difficulty)
}
