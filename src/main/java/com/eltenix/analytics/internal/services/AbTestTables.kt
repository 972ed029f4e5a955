package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperimentState
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsProject
import com.eltenix.analytics.internal.domain.events.abTests.RemoteConfigParameters
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.SQLiteStorage
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import org.json.JSONObject

// The A/B-test tables the remote config services share. Experiments are named by the backend's
// experimentId everywhere; a state row refers to the experiment's row (_id).
internal const val AB_TEST_PROJECT = "abTestProject"
/**
 * Experiments are selected by projectId. States and parameters are selected by userId.
 */
internal const val AB_TEST_EXPERIMENTS = "abTestExperiments"
internal const val AB_TEST_STATES = "abTestExperimentsState"
internal const val REMOTE_PARAMETERS = "remoteConfigParameters"

/** runAbility of a state: the experiment may be offered, or the user refused it for good. */
internal const val RUN_AVAILABLE = "available"
internal const val RUN_REFUSED = "refused"

/**
 * Only the first matching row is used, and the result is null when the project has none stored.
 */
internal fun SQLiteStorage.abTestProject(projectId: Long): AbTestsProject? =
    select(AB_TEST_PROJECT, AbTestsProject.columnsTypes, listOf(EventParam("projectId", SqlValue.Long(projectId))))
        .firstOrNull() as AbTestsProject?

internal fun SQLiteStorage.experiments(projectId: Long): List<AbTestsExperiment> =
    select(AB_TEST_EXPERIMENTS, AbTestsExperiment.columnsTypes, listOf(EventParam("projectId", SqlValue.Long(projectId))))
        .map { it as AbTestsExperiment }

/**
 * Every state row of the user, for any experiment.
 */
internal fun SQLiteStorage.experimentStates(userId: Long): List<AbTestsExperimentState> =
    select(AB_TEST_STATES, AbTestsExperimentState.columnsTypes, listOf(EventParam("userId", SqlValue.Long(userId))))
        .map { it as AbTestsExperimentState }

/**
 * Only the first row of the user is used, and the result is null when none is stored.
 */
internal fun SQLiteStorage.remoteParameters(userId: Long): RemoteConfigParameters? =
    select(REMOTE_PARAMETERS, RemoteConfigParameters.columnsTypes, listOf(EventParam("userId", SqlValue.Long(userId))))
        .firstOrNull() as RemoteConfigParameters?

/** Completed once its completion date has passed; no date means it runs on. */
internal fun AbTestsExperiment.isCompleted(): Boolean =
    completionDate?.let { it <= System.currentTimeMillis() } == true

/** The parameters of one group, from the experiment's {"<group>": {<parameter>: value}} JSON. */
internal fun AbTestsExperiment.groupParameters(group: String): JSONObject? =
    runCatching { JSONObject(parameters).optJSONObject(group) }.getOrNull()
