package com.eltenix.analytics.internal.backend

/**
 * Result of the SDK settings request.
 */
internal sealed class BackendConfig
