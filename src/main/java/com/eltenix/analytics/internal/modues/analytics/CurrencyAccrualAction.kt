/*
 * Timer callback that logs each tick and then asks the analytics logic to add a currency accrual.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.logger.Logger

internal class CurrencyAccrualAction(private val logic: AnalyticsLogic) : Function0<Unit> {
    override fun invoke() {
        Logger.debug("Currency accrual timer tick")
        logic.addCurrencyAccrual()
    }

}
