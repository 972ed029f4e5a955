package com.eltenix.analytics.internal.utils

import android.content.Context
import com.eltenix.analytics.internal.logger.Logger

/**
 * Keeps the session's running state for the application; repeated starts or stops change nothing.
 */
internal class Service(context: Context) : IService {
    /**
     * Only the package name is kept, not the Context itself.
     */
    private val packageName: String = context.packageName

    /**
     * This is volatile so that a start or stop on one thread is seen by the next check on another.
     */
    @Volatile
    private var isRunning: Boolean = false

    override fun startSessionService() {
        if (isRunning) return
        isRunning = true
        Logger.debug("Session service started for [$packageName]")
    }

    override fun stopSessionService() {
        if (!isRunning) return
        isRunning = false
        Logger.debug("Session service stopped for [$packageName]")
    }
}
