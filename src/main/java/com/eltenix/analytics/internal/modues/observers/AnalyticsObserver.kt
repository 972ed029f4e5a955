/*
 * Bridges internal logic events to the app's listeners. An attached broadcaster gets two
 * callbacks: backend identifier updates go to the identifiers listener, and user-counting flags go
 * to the counting listener as 1 or 0. Listeners are read from their fields when a callback fires,
 * so they can be set or replaced at any time. The initialization-complete callback is posted to
 * the main thread, either when initialization finishes or, if it already has, when the callback is
 * set.
 */
package com.eltenix.analytics.internal.modues.observers

import android.os.Handler
import android.os.Looper

import com.eltenix.analytics.external.analytics.DTDIdentifiersListener
import com.eltenix.analytics.internal.queue.QueueManager

internal class AnalyticsObserver: IAnalyticsObserver {

    private var identifiersListener: DTDIdentifiersListener? = null
    private var logicBroadcaster: ILogicBroadcaster? = null
    private var userCountingListener: IUserCountingListener? = null
    private var initializationCompleteCallback: (() -> Unit)? = null
    private var isInitializationFinished = false

    private fun notifyFinishInitialization() {
        Handler(Looper.getMainLooper()).post {
            // The field is read when the posted task runs, so if no callback is set at that moment
            // nothing is invoked.
            initializationCompleteCallback?.invoke()
        }
    }

    private fun prepareCallback() {

        logicBroadcaster?.let {
            it.setOnBackendIdentifiersUpdate { identifier ->

                if(identifier == null || identifier == 0L) {
                    return@setOnBackendIdentifiersUpdate
                }

                identifiersListener?.didReceiveEltenixId(identifier)
            }
        }
    }

    private fun prepareUserCountingCallback() {

        logicBroadcaster?.let {
            it.setUserCounting { isUser ->
                userCountingListener?.onChanged(if (isUser) 1 else 0)
            }
        }
    }

    override fun addIdentifiersListener(identifiersListener: DTDIdentifiersListener?) {

        this.identifiersListener = identifiersListener

        QueueManager.runIncoming {

            logicBroadcaster?.let {
                it.forceUpdate()
            }
        }
    }

    override fun addLogicReceiver(logicBroadcaster: ILogicBroadcaster) {
        this.logicBroadcaster = logicBroadcaster
        // Must follow the assignment above, because both helpers do nothing while logicBroadcaster
        // is null.
        prepareCallback()
        prepareUserCountingCallback()
    }

    override fun addUserCountingListener(userCountingListener: IUserCountingListener) {
        this.userCountingListener = userCountingListener
    }

    override fun finishInitialization() {
        isInitializationFinished = true
        notifyFinishInitialization()
    }

    override fun setInitializationCallBack(callback: (() -> Unit)?) {
        initializationCompleteCallback = callback

        if (isInitializationFinished) {
            notifyFinishInitialization()
        }
    }
}
