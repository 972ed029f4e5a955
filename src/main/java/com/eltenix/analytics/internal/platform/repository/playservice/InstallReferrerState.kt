/*
 * Sealed set of possible outcomes of reading the install referrer: six stateless singleton failure
 * cases and one data case carrying the referrer values.
 */
package com.eltenix.analytics.internal.platform.repository.playservice

sealed class InstallReferrerState {
    object FeatureNotSupported : InstallReferrerState()
    object ServiceUnavailable : InstallReferrerState()
    object DeadObjectException : InstallReferrerState()
    object SecurityException : InstallReferrerState()
    object NoInstallReferrerImplementation : InstallReferrerState()
    object ReceiveStateFail : InstallReferrerState()
    /**
     * This is the only case that carries values, so a `when` over this type needs one branch that
     * destructures it.
     */
    data class InstallReferrerData(
        val installReferrer: String,
        val googlePlayInstantParam: Boolean,
        val installBeginTimeStampSeconds: Long,
        val referrerClickTimestampSeconds: Long
    ) : InstallReferrerState()
}
