// Stand-in for the outside library's type, written from its callers.
package io.appmetrica.analytics.impl

data class StartupState(
    val deviceId: String?,
    val deviceIdHash: String?,
    val storedStartupState: StoredStartupState
)
