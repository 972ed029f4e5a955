package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.internal.logger.Logger

/**
 * Logs an error of the offer request.
 */
internal object AbTestLogicOfferCallBacksClosure3 : (java.lang.Exception) -> Unit {
    override fun invoke(ex: java.lang.Exception) {
        // Logs with an empty message, so only the exception text identifies the failure.
        Logger.warning("", ex)
    }
}
