package com.eltenix.analytics.internal.modues.observers

/**
 * The logic's side of the observer: it takes the callbacks and can repeat the last backend id.
 */
internal interface ILogicBroadcaster {
    fun forceUpdate()
    /**
     * Both setters accept null as well as a callback.
     */
    fun setOnBackendIdentifiersUpdate(value: ((Long) -> Unit)?)
    fun setUserCounting(userCounting: ((Boolean) -> Unit)?)
}
