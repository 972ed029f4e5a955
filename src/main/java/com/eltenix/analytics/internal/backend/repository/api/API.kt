package com.eltenix.analytics.internal.backend.repository.api

/**
 * Overrides of the backend address; empty means the default host and path.
 */
internal object API {
    var TEST_PROXY_URL = ""
    /**
     * These are global and mutable, so a change affects every later reader in the process.
     */
    var TEST_CUSTOM_URL = ""
}
