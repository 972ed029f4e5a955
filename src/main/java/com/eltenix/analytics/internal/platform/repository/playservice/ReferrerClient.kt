/*
 * Wraps the Play Install Referrer library client: startConnection binds to the referrer service
 * and turns the setup response code into exactly one listener callback, and endConnection closes
 * the binding. Every listener callback, including disconnects, is posted through
 * QueueManager.runIncoming instead of running on the library's callback thread.
 */
package com.eltenix.analytics.internal.platform.repository.playservice

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.eltenix.analytics.internal.queue.QueueManager

class ReferrerClient(private val context: Context) {

    /**
     * Built on first use with LazyThreadSafetyMode.NONE, which does no locking, so the first
     * access must come from a single thread.
     */
    internal val installReferrerClient by lazy(LazyThreadSafetyMode.NONE) {
        InstallReferrerClient.newBuilder(context).build()
    }

    /**
     * The listener is notified even when the client was never connected; the isReady check only
     * skips the library's endConnection call.
     */
    fun endConnection(referrerListener: IReferrerClientListener) {
        installReferrerClient.run {
            if (isReady) endConnection()
        }
        referrerListener.onReferrerServiceConnectionClosed()
    }

    fun startConnection(referrerListener: IReferrerClientListener) {
        installReferrerClient.startConnection(object : InstallReferrerStateListener {

            // The library calls this on its own thread, so all work, including reading the
            // referrer details, is moved onto the incoming queue.
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                QueueManager.runIncoming {
                    try {
                        // OK, FEATURE_NOT_SUPPORTED and SERVICE_UNAVAILABLE have their own
                        // callbacks; any other response code is reported as a setup failure.
                        when (responseCode) {
                            InstallReferrerClient.InstallReferrerResponse.OK -> {
                                // Reading the details is a remote call; if it throws, the catch
                                // below reports service unavailable, not setup failure.
                                val installReferrerResponse = installReferrerClient.installReferrer
                                // A null details object counts as a failed setup, the same as an
                                // unrecognised response code.
                                if (installReferrerResponse != null) {
                                    val installReferrer =
                                        installReferrerResponse.installReferrer
                                    val googlePlayInstantParam =
                                        installReferrerResponse.googlePlayInstantParam
                                    val installBeginTimeStampSeconds =
                                        installReferrerResponse.installBeginTimestampSeconds
                                    val referrerClickTimestampSeconds =
                                        installReferrerResponse.referrerClickTimestampSeconds

                                    // The values are read in the outer task and the listener runs
                                    // in a separate, later queued task.
                                    QueueManager.runIncoming {
                                        referrerListener.onReferrerSetup(
                                            installReferrer,
                                            googlePlayInstantParam,
                                            installBeginTimeStampSeconds,
                                            referrerClickTimestampSeconds
                                        )
                                    }
                                } else {
                                    QueueManager.runIncoming { referrerListener.onReferrerSetupFail() }
                                }
                            }
                            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> QueueManager.runIncoming {
                                referrerListener.onReferrerFeatureNotSupported()
                            }
                            InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> QueueManager.runIncoming {
                                referrerListener.onReferrerServiceUnavailable()
                            }
                            else -> QueueManager.runIncoming { referrerListener.onReferrerSetupFail() }
                        }
                    } catch(e: Throwable){
                        QueueManager.runIncoming { referrerListener.onReferrerServiceUnavailable() }
                    }
                }
            }

            // A disconnect is only forwarded; nothing here retries the connection.
            override fun onInstallReferrerServiceDisconnected() {
                QueueManager.runIncoming { referrerListener.onReferrerServiceDisconnected() }
            }

        })
    }

}
