/*
 * Applies a freshly received remote config and then picks the next A/B-test step. Remote
 * parameters are either replaced or updated depending on the stored project version, and the
 * changes are collected in a diff. Experiments are re-applied when none are stored, when their
 * version differs, or when any of them is testing. An expired active experiment is stopped before
 * the keys are recomputed from the earlier keys and the diff. After backend ids and audience state
 * are saved, the first step that succeeds ends the run; failing all of them, config is updated and
 * a new search starts.
 */
package com.eltenix.analytics.internal.tasks

import com.eltenix.analytics.internal.backend.repository.RemoteConfig
import com.eltenix.analytics.internal.backend.repository.RemoteConfigDiff
import com.eltenix.analytics.internal.modues.abtest.AbTestLogic

/**
 * A/B-Test prepare response info, parse and process this.
 */
internal class ConfigTaskIncoming(
    private val logic: AbTestLogic,
    private val config: RemoteConfig
) : () -> Unit {
    override fun invoke() {
        val diff = RemoteConfigDiff()

        val currentRemoteProjectVersion = logic.remoteConfigService.remoteParametersProjectVersion
        val lastSavedRemoteVersion = logic.remoteConfigService.lastSavedRemoteVersion
        // A pending reset with a saved version clears the version and consumes the flag, so this
        // response is discarded without applying anything.
        if (lastSavedRemoteVersion != null && logic.remoteConfigService.resetConfigState) {
            logic.remoteConfigService.clearVersion()
            logic.remoteConfigService.resetConfigState = false
            return
        }
        val remoteProjectVersion = config.remoteVersion
        // For example, a stored version that is null or differs from the response's replaces the
        // parameters, while an equal version only updates them.
        if (currentRemoteProjectVersion == null
            || currentRemoteProjectVersion != remoteProjectVersion
        ) {
            // apply remote parameters
            diff.add(logic.remoteConfigService.applyNewRemoteParameters(remoteConfig = config))
        } else {
            // update remote parameters
            diff.add(logic.remoteConfigService.updateCurrentRemoteParameters(remoteConfig = config))
        }
        // Read before experiments are re-applied, so the recomputation can compare against the
        // keys of the previously active experiment.
        val prevMarkerKeys = logic.remoteConfigService.activeExperimentParameterKeys
        val savedExperimentsProjectVersion = logic.remoteConfigService.abTestsProjectVersion
        val hasTestingExperiment = config.abExperiments.any { it.isTesting }
        if (savedExperimentsProjectVersion == null) {
            logic.remoteConfigService.applyAbTestConfig(config)
            logic.remoteConfigService.applyExperiments(config.abExperiments)
        } else if (savedExperimentsProjectVersion != config.experimentsVersion || hasTestingExperiment) {
            logic.remoteConfigService.applyAbTestConfig(config)
            logic.remoteConfigService.applyExperiments(config.abExperiments)
        }
        logic.remoteConfigService.createExperimentState()
        // check marker is expired
        val isExpired = logic.remoteConfigService.activeExperimentIsExpired()
        if (isExpired) {
            // stop current experiment
            logic.involvedExpService.stopActiveExperiment()
            logic.eventController.setExperimentMarker(null)
        }
        val activeKeys = logic.updateKeysWithActiveExperiment(prevMarkerKeys, diff, isExpired)
        logic.remoteConfigService.saveUpdatedKeys(activeKeys)
        // Infrastructure - new backend data
        config.summaryBackendData?.let { logic.analyticsConfigService.saveUserBackendIds(it) }
        val backendData = logic.remoteConfigService.enrichUserData(config.summaryBackendData)
        logic.updateAudienceState(backendData)
        // Domain block
        if (logic.suitableExpService.getSuitableExperiments().isNotEmpty()) {
            return
        }
        if (logic.tryUpdateParametersOnActiveExperiment()) {
            return
        }
        if (logic.trySearchLocalExperiment()) {
            return
        }
        if (logic.remoteConfigService.hasNotAppliedRemoteParameters()) {
            logic.updateConfig()
        }
        logic.startSearchExperiment()
    }
}
