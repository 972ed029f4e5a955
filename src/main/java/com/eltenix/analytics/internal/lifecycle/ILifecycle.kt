package com.eltenix.analytics.internal.lifecycle

/**
 * Told when the application goes to the background and comes back to the foreground.
 */
interface ILifecycle {
    /**
     * LifecycleRepository calls this only when its last started activity stops.
     */
    fun onEnterBackground()
    fun onEnterForeground()
}
