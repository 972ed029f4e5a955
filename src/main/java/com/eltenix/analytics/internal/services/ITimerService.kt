package com.eltenix.analytics.internal.services

/**
 * The alive, request, currency accrual and activity timers; each tick calls its callback.
 */
internal interface ITimerService {
    var onAliveTimerTick: (() -> Unit)?
    var onCurrencyAccrualTimerTick: (() -> Unit)?
    var onRequestTimerTick: (() -> Unit)?
    var onActivityTimerTick: (() -> Unit)?

    fun startTimers()
    fun stopTimers()
    fun resetTimers()
    fun resetAliveTimer()
    fun resetRequestTimer()
}
