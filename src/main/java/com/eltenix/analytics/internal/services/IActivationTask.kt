package com.eltenix.analytics.internal.services

/**
 * Waits for an offer: onTimeout runs if the task is not stopped before its time is over.
 */
internal interface IActivationTask {
    fun launchTask(onTimeout: () -> Unit)
    /**
     * Called once an offer arrives, so onTimeout does not run.
     */
    fun stopTask()

    /** True while the task runs and its time is not over. */
    fun isTimeoutValid(): Boolean
}
