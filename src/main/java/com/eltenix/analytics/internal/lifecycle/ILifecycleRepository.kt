package com.eltenix.analytics.internal.lifecycle

/**
 * Passes the application's background and foreground moves to its listeners.
 */
interface ILifecycleRepository {
    /**
     * No method removes a listener once it has been added.
     */
    fun addLifeCycleListener(listener: ILifecycle)
}
