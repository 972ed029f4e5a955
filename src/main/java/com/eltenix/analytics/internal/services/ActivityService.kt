package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User

/**
 * The session of the active user. A start opens a new session whose id is its start time in ms,
 * unless the user's stored session can go on: less than the config's session timeout has passed
 * since its last background time. The id stays after the stop, so background events still carry it.
 */
internal class ActivityService(
    private val userService: UserService,
    private val projectService: ProjectService
) : IActivityService {
    private var active = false
    private var session = 0L
    private var foregroundTime = 0L

    /**
     * While inactive, the stored id is returned, so events from the background still carry the
     * last session.
     */
    override fun getSessionId(): Long? = if (active) session else userService.activeUser.sessionId

    override fun isActive(): Boolean = active

    override fun isValidSession(): Boolean = active || canGoOn(userService.activeUser)

    override fun startActivity(): Boolean {
        if (active) return false
        active = true
        val user = userService.activeUser
        val goesOn = canGoOn(user)
        // Reset even when the session goes on, so stopActivity measures only this stay.
        foregroundTime = System.currentTimeMillis()
        // The !! holds because canGoOn is true only with a non-null sessionId.
        session = if (goesOn) user.sessionId!! else foregroundTime
        userService.saveUser(user.apply {
            sessionId = session
            lastForegroundTime = foregroundTime
        })
        return !goesOn
    }

    /**
     * Stores the session on the user active now (it may have changed during the session) and
     * returns the whole seconds of this foreground stay.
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
        // Integer division truncates, so 59999 ms gives 59 seconds.
        return (now - foregroundTime) / 1000
    }

    override fun updateLastBackgroundTime() {
        // Only while active. After a stop, the background time written by stopActivity is kept.
        if (!active) return
        userService.saveUser(userService.activeUser.apply { lastBackgroundTime = System.currentTimeMillis() })
    }

    /** A stored session goes on while less than the session timeout has passed in the background. */
    private fun canGoOn(user: User): Boolean {
        // Without a stored background time there is no session to go on.
        val backgroundTime = user.lastBackgroundTime ?: return false
        // sessionTimeout is in seconds. A timeout of 60 allows at most 59999 ms in the background.
        return user.sessionId != null &&
            System.currentTimeMillis() - backgroundTime < projectService.config.sessionTimeout * 1000
    }
}
