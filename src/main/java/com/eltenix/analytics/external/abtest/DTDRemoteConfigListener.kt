package com.eltenix.analytics.external.abtest

/**
 * Told which remote config keys changed after a new config has been applied.
 */
public interface DTDRemoteConfigListener {
    /**
     * Core builds the A/B-test logic only when such a listener is given.
     */
    public fun onChanged(result: DTDRemoteConfigUpdate)
}
