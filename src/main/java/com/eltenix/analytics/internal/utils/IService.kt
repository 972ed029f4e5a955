package com.eltenix.analytics.internal.utils

/**
 * Runs alongside an active session: started when an activity starts, stopped when it ends.
 */
internal interface IService {
    /**
     * This is paired with stopSessionService; Service ignores a start while it is already running.
     */
    fun startSessionService()
    fun stopSessionService()
}
