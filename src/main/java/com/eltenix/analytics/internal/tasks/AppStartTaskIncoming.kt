/*
 * Processes the backend's answer to an experiment offer, given the experiments the user joined and
 * the suitable ones that were offered. The activation task is stopped in every case. If its
 * timeout has already run out, an empty answer only marks the suitable experiments as refused.
 * Otherwise, an empty answer also refuses them, updates config if remote parameters are pending,
 * and restarts the search. A non-empty answer activates the first involved experiment, tags its
 * keys with the A/B-test source, sets the event marker, starts report sending and updates config.
 */
package com.eltenix.analytics.internal.tasks

import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.internal.backend.repository.InvolvedExperiment
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker
import com.eltenix.analytics.internal.domain.events.abTests.SuitableExperiments
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.modues.abtest.AbTestLogic

/**
 * Handles the A/B-Test offer response.
 */
internal class AppStartTaskIncoming(
    private val logic: AbTestLogic,
    private val involvedExp: List<InvolvedExperiment>,
    private val suitableExp: SuitableExperiments,
) : () -> Unit {
    override fun invoke() {
        // activation timeout expired: mark as refused only when no experiment was involved
        if (logic.taskService.activationTask.isTimeoutValid().not()) {
            logic.taskService.activationTask.stopTask()
            if (involvedExp.isEmpty()) {
                logic.remoteConfigService.markAsRefused(suitableExp.suitableExperiments)
            }
            // A late non-empty answer is ignored, so no experiment is activated after the timeout.
            return
        }
        logic.taskService.activationTask.stopTask()
        if (involvedExp.isEmpty()) {
            logic.remoteConfigService.markAsRefused(suitableExp.suitableExperiments)
            val message =
                "Suitable experiments [${suitableExp.suitableExperiments}] marked as refused"
            Logger.info("[A/B-Test Module] $message")
            // not found new experiment, check config update and search experiment
            if (logic.remoteConfigService.hasNotAppliedRemoteParameters()) {
                logic.updateConfig()
            }
            logic.restartSearchExperiment()
            return
        }
        // Only the first entry is used; any further involved experiments are ignored.
        involvedExp.firstOrNull()?.also {
            val marker = ExperimentMarker(idKey = it.id, group = it.group)
            Logger.info(
                "[A/B-Test Module] Offer accept experiment id:[${marker.idKey}] group:[${marker.group}]"
            )
            logic.involvedExpService.activateExperimentMarker(marker)
            // Read after the marker is activated, then each key is saved as coming from the
            // A/B-test source.
            val activeKeys = logic.remoteConfigService.activeExperimentParameterKeys
            logic.remoteConfigService.saveUpdatedKeys(activeKeys.associateWith {
                DTDRemoteConfigSource.AbTest
            })
            logic.eventController.setExperimentMarker(marker)
            logic.eventController.setEventProvider(null)
            logic.startReportSending()
            logic.updateConfig()
        }
    }
}
