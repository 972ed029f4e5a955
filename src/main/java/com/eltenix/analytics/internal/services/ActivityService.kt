package com.eltenix.analytics.internal.services

/**
 * The session of the active user. A start opens a new session whose id is its start time in ms;
 * the id stays after the stop, so background events still carry it.
 */
internal class ActivityService(private val userService: UserService) : IActivityService {
    private var active = false
    private var session = 0L
    private var foregroundTime = 0L

    override fun getSessionId(): Long? = if (active) session else userService.activeUser.sessionId

    override fun isActive(): Boolean = active

    override fun isValidSession(): Boolean = active

    override fun startActivity(): Boolean {
        if (active) return false
        active = true
        session = System.currentTimeMillis()
        foregroundTime = session
        userService.saveUser(userService.activeUser.apply {
            sessionId = session
            lastForegroundTime = foregroundTime
        })
        return true
    }

    /**
     * Stores the session on the user active now (it may have changed during the session) and
     * returns the foreground length in seconds, at least 1.
     */
    override fun stopActivity(): Long? {
        if (!active) return null
        active = false
        val now = System.currentTimeMillis()
        userService.saveUser(userService.activeUser.apply {
            sessionId = session
            lastForegroundTime = foregroundTime
            lastBackgroundTime = now
        })
        return maxOf(1L, (now - foregroundTime) / 1000)
    }

    override fun updateLastBackgroundTime() {
        if (!active) return
        userService.saveUser(userService.activeUser.apply { lastBackgroundTime = System.currentTimeMillis() })
    }
}
