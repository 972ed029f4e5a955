package com.eltenix.analytics.internal.tasks

import com.eltenix.analytics.internal.logger.Logger

/**
 * Logs an error of the offer request.
 */
internal object AppStartTaskError : (Exception) -> Unit {
    /**
     * Failures are only logged as warnings here; nothing is retried or rethrown.
     */
    override fun invoke(ex: Exception) {
        // Logs with an empty message, so only the exception text identifies the failure.
        Logger.warning("", ex)
    }
}
