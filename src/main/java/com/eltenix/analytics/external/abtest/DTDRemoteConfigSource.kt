package com.eltenix.analytics.external.abtest

/**
 * Where a remote config value came from; [value] is the form it is stored in.
 */
public enum class DTDRemoteConfigSource(public val value: Int) {
    /**
     * The numbers are stored, so renumbering a constant changes what stored values read back as.
     */
    Undefined(0),
    Defaults(1),
    Remote(2),
    AbTest(3)
}
