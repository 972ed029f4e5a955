package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperimentState
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker
import com.eltenix.analytics.internal.storage.sqlite.SQLiteStorage

/**
 * The marker is stored as the group name in the involvement of the user's state row of the
 * experiment (empty when not involved). activeMarker is the marker activated in this run:
 * stopActiveExperiment forgets it and keeps the stored one, clearExperimentMarker drops both.
 */
internal class InvolvedExperimentsService(
    private val storage: SQLiteStorage,
    private val userService: UserService
) : IInvolvedExperimentsService {
    var activeMarker: ExperimentMarker? = null
        private set

    /** The stored marker, unless its experiment is gone or completed. */
    override fun tryLoadExperimentMarker(): ExperimentMarker? {
        // Experiments are kept per project, states per user; a state's experimentId holds the
        // experiment's row id (idKey), not its experimentId.
        val experiments = storage.experiments(userService.activeUser.projectId)
        // The first involved state in the order storage returns wins.
        return storage.experimentStates(userService.activeUser.idKey).firstNotNullOfOrNull { state ->
            experiments.find { it.idKey == state.experimentId }
                ?.takeIf { state.involvement.isNotEmpty() && !it.isCompleted() }
                ?.let { ExperimentMarker(it.experimentId, state.involvement) }
        }
    }

    override fun activateExperimentMarker(marker: ExperimentMarker) {
        val user = userService.activeUser
        // The marker's idKey is matched against experimentId here, not the row id.
        val experiment = storage.experiments(user.projectId).find { it.experimentId == marker.idKey }
        val states = storage.experimentStates(user.idKey)
        // Every other state loses its group, so at most one state stays involved; only rows whose
        // value changes are written.
        states.forEach { state ->
            val involvement = if (state.experimentId == experiment?.idKey) marker.group else ""
            if (state.involvement != involvement) storage.update(AB_TEST_STATES, state.apply { this.involvement = involvement })
        }
        // A known experiment without a state row gets one. When the experiment is not stored, all
        // states are cleared and nothing is inserted.
        if (experiment != null && states.none { it.experimentId == experiment.idKey }) {
            storage.insert(AB_TEST_STATES, AbTestsExperimentState(
                userId = user.idKey, experimentId = experiment.idKey, runAbility = RUN_AVAILABLE, involvement = marker.group
            ))
        }
        // Set even when the experiment is not stored.
        activeMarker = marker
    }

    override fun clearExperimentMarker() {
        // Only involved rows are rewritten.
        storage.experimentStates(userService.activeUser.idKey).filter { it.involvement.isNotEmpty() }
            .forEach { storage.update(AB_TEST_STATES, it.apply { involvement = "" }) }
        activeMarker = null
    }

    /**
     * Reads storage on every call; activeMarker is not consulted.
     */
    override fun isMarkedExperimentFound(): Boolean = tryLoadExperimentMarker() != null

    override fun isActiveExperimentStarted(): Boolean = activeMarker != null

    override fun stopActiveExperiment() {
        activeMarker = null
    }

    override fun isExperimentTesting(experimentId: Long): Boolean =
        storage.experiments(userService.activeUser.projectId).any { it.experimentId == experimentId && it.isTesting }

    /** Testing experiments are never kept from one launch to the next. */
    override fun isNeedCacheTestingExperiment(): Boolean = false
}
