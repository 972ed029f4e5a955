package com.eltenix.analytics.external.analytics

/**
 * Receives the backend id of the device once it is known.
 */
public interface DTDIdentifiersListener {
    /**
     * The id arrives as a non-null Long; Identifiers keeps it nullable until it is known.
     */
    public fun didReceiveEltenixId(eltenixId: Long)
}
