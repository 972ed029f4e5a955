package com.eltenix.analytics.internal.modues.observers

import com.eltenix.analytics.external.analytics.DTDIdentifiersListener

/**
 * Passes the logic's backend ids, user counting and initialization end to the app's listeners.
 */
internal interface IAnalyticsObserver {
    /**
     * addIdentifiersListener accepts null, while addUserCountingListener does not.
     */
    fun addIdentifiersListener(identifiersListener: DTDIdentifiersListener?)
    fun addLogicReceiver(logicBroadcaster: ILogicBroadcaster)
    fun addUserCountingListener(userCountingListener: IUserCountingListener)
    fun finishInitialization()
    fun setInitializationCallBack(callback: (() -> Unit)?)
}
