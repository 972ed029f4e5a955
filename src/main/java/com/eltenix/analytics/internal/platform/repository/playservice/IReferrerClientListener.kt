/*
 * Declares one success callback, which carries the install referrer, the instant-app flag and two
 * timestamps. It also declares five failure or disconnection callbacks, which carry no data.
 */
package com.eltenix.analytics.internal.platform.repository.playservice

/**
 * Callbacks of ReferrerClient, each posted on the incoming queue.
 */
interface IReferrerClientListener {
    fun onReferrerSetup(
        installReferrer: String,
        googlePlayInstantParam: Boolean,
        installBeginTimeStampSeconds: Long,
        referrerClickTimestampSeconds: Long
    )
    fun onReferrerSetupFail()
    fun onReferrerFeatureNotSupported()
    fun onReferrerServiceUnavailable()
    fun onReferrerServiceDisconnected()
    fun onReferrerServiceConnectionClosed()
}
