package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment

/**
 * The remote config answer.
 *
 * @property remoteVersion version of the project's remote parameters
 * @property parameters remote parameter values
 * @property defaults default parameter values
 * @property experimentsVersion version of the project's A/B experiments
 * @property userProperties user properties known to the backend, if any
 * @property abExperiments the project's A/B experiments
 * @property summaryBackendData backend ids and user data, if sent
 */
internal data class RemoteConfig(
    val remoteVersion: Long,
    val parameters: RemoteParameters,
    val defaults: DefaultParameters,
    val experimentsVersion: Long,
    val userProperties: UserProperties?,
    val abExperiments: List<AbTestsExperiment>,
    val summaryBackendData: SummaryBackendData?
) : RemoteConfigSealedClass()
