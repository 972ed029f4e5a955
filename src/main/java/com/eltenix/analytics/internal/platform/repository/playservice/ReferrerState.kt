/*
 * Sealed set of referrer outcomes: one data case with the same four fields as
 * InstallReferrerState.InstallReferrerData, plus seven singleton cases.
 */
package com.eltenix.analytics.internal.platform.repository.playservice

sealed class ReferrerState {
    data class ReferrerData(
        val installReferrer: String,
        val googlePlayInstantParam: Boolean,
        val installBeginTimeStampSeconds: Long,
        val referrerClickTimestampSeconds: Long
    ) : ReferrerState()
    /**
     * Unlike InstallReferrerState, this set has no DeadObjectException or SecurityException case,
     * but it adds disconnection, connection-ended and bind-refused cases.
     */
    object ServiceDisconnected : ReferrerState()
    object ServiceUnavailable : ReferrerState()
    object FeatureNotSupported : ReferrerState()
    object ServiceConnectionEnded : ReferrerState()
    object ReceiveStateFail : ReferrerState()
    object NoInstallReferrerImplementation : ReferrerState()
    object BindNotAllowed : ReferrerState()
}
