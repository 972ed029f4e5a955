package com.eltenix.analytics.internal.services

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Runs the four timers on one daemon thread with the intervals (seconds) of the current config. A
 * reset restarts a running timer, so its next tick comes a full interval later.
 */
internal class TimerService(private val projectService: ProjectService) : ITimerService {
    override var onAliveTimerTick: (() -> Unit)? = null
    override var onCurrencyAccrualTimerTick: (() -> Unit)? = null
    override var onRequestTimerTick: (() -> Unit)? = null
    override var onActivityTimerTick: (() -> Unit)? = null

    private val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "eltenix-timers").apply { isDaemon = true }
    }
    private var alive: ScheduledFuture<*>? = null
    private var request: ScheduledFuture<*>? = null
    private var currencyAccrual: ScheduledFuture<*>? = null
    private var activity: ScheduledFuture<*>? = null

    /**
     * Only timers not yet running are started, so calling this twice schedules nothing new. The
     * first tick comes one interval after start. An interval of zero or less makes
     * scheduleAtFixedRate throw.
     */
    override fun startTimers() {
        if (alive == null) alive = schedule(projectService.config.aliveInterval) { onAliveTimerTick }
        if (request == null) request = schedule(projectService.config.sendInterval) { onRequestTimerTick }
        if (currencyAccrual == null)
            currencyAccrual = schedule(projectService.config.currencyAccrualInterval) { onCurrencyAccrualTimerTick }
        // The activity timer runs on the alive interval.
        if (activity == null) activity = schedule(projectService.config.aliveInterval) { onActivityTimerTick }
    }

    override fun stopTimers() {
        // cancel(false) lets a tick already running finish.
        listOf(alive, request, currencyAccrual, activity).forEach { it?.cancel(false) }
        alive = null
        request = null
        currencyAccrual = null
        activity = null
    }

    override fun resetTimers() {
        // The timers start and stop together; stopped timers stay stopped.
        if (alive == null) return
        // A restart reads the intervals again, so a changed config takes effect here.
        stopTimers()
        startTimers()
    }

    override fun resetAliveTimer() {
        // A stopped timer stays null; a running one is replaced by a fresh schedule.
        alive = alive?.let {
            it.cancel(false)
            schedule(projectService.config.aliveInterval) { onAliveTimerTick }
        }
    }

    override fun resetRequestTimer() {
        request = request?.let {
            it.cancel(false)
            schedule(projectService.config.sendInterval) { onRequestTimerTick }
        }
    }

    /** The callback is read at each tick, so a callback set later is still called. */
    private fun schedule(seconds: Long, callback: () -> (() -> Unit)?): ScheduledFuture<*> =
        executor.scheduleAtFixedRate({ callback()?.invoke() }, seconds, seconds, TimeUnit.SECONDS)
}
