/*
 * Applies a config entry: passes its counting mode to the optional callback, stores the config and
 * refreshes the validator, records the counting type, removes inactive users if needed, clears the
 * history mark if needed, then resets timers.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.core.Core

internal class ApplyConfigAction(private val logic: AnalyticsLogic, private val config: ConfigEntry) : Function0<Unit> {
    override fun invoke() {
        logic.userCounting?.invoke(config.userCounting)
        // Evaluated before applyConfig runs, so later steps cannot change its answer.
        val isNeedReset = logic.subscriptionService.isHistoryNeedReset(config)
        logic.projectService.applyConfig(config)
        logic.projectService.updateValidator()
        Core.instance.remoteConfigStorage.setCountingType(config.userCounting)
        if (logic.projectService.checkIfNeedRemoveUsersData()) {
            logic.removeInactiveUsers()
        }
        if (isNeedReset) {
            logic.subscriptionService.resetHistoryMark()
        }
        logic.timerService.resetTimers()
    }
}
