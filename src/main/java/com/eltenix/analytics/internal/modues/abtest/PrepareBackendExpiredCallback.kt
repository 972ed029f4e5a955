/*
 * Drops expired experiments, and if the active experiment has also expired, stops it and clears
 * the event marker. It then recomputes the parameter keys with an empty diff, tries a local
 * experiment, updates config if remote parameters are still pending, and starts a new search.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.internal.backend.repository.RemoteConfigDiff

/**
 * A/B-Test prepare response info, expired experiment, process this.
 */
internal class PrepareBackendExpiredCallback(private val logic: AbTestLogic) : () -> Unit {
    override fun invoke() {
        // Captured before deletion so the stopped experiment's keys can still be recomputed.
        val prevMarkerKeys = logic.remoteConfigService.activeExperimentParameterKeys
        logic.remoteConfigService.deleteExpiredExperiments()
        // check marker is expired
        val isExpired = logic.remoteConfigService.activeExperimentIsExpired()
        // A still-valid experiment leaves everything unchanged apart from the deletion above.
        if (isExpired.not()) return
        // stop current experiment
        logic.involvedExpService.stopActiveExperiment()
        logic.eventController.setExperimentMarker(null)
        val activeKeys =
            logic.updateKeysWithActiveExperiment(prevMarkerKeys, RemoteConfigDiff(), isExpired)
        logic.remoteConfigService.saveUpdatedKeys(activeKeys)
        // search local available experiments
        if (logic.trySearchLocalExperiment()) {
            return
        }
        if (logic.remoteConfigService.hasNotAppliedRemoteParameters()) {
            logic.updateConfig()
        }
        logic.startSearchExperiment()
    }
}
