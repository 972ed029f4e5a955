/*
 * Counts started activities so that listeners hear of each visibility change once: foreground when
 * the count rises from zero, background when it falls back to zero.
 */
package com.eltenix.analytics.internal.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Follows the application's activities: the first one started brings the app to the foreground,
 * the last one stopped sends it to the background.
 */
internal class LifecycleRepository(application: Application) : ILifecycleRepository, Application.ActivityLifecycleCallbacks {
    private val listeners = mutableListOf<ILifecycle>()
    /**
     * Started but not yet stopped activities; it never drops below zero. Example: A starts (0→1,
     * foreground), B starts (1→2), A stops (2→1), B stops (1→0, background).
     */
    private var startedActivities = 0

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun addLifeCycleListener(listener: ILifecycle) {
        listeners.add(listener)
    }

    override fun onActivityStarted(activity: Activity) {
        if (startedActivities++ == 0) listeners.forEach { it.onEnterForeground() }
    }

    override fun onActivityStopped(activity: Activity) {
        if (startedActivities > 0 && --startedActivities == 0) listeners.forEach { it.onEnterBackground() }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
