/*
 * Declares the stored remote config operations of the A/B-test flow. Applying new remote
 * parameters or updating the current ones returns a RemoteConfigDiff. Experiments are applied,
 * checked for expiry, deleted when expired or marked as refused. The changed keys and their
 * sources are saved and cleared for the listener. The properties expose the stored versions, the
 * user properties and the parameter keys of the active experiment.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.internal.backend.repository.RemoteConfig
import com.eltenix.analytics.internal.backend.repository.RemoteConfigDiff
import com.eltenix.analytics.internal.backend.repository.SummaryBackendData
import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.backend.repository.UserProperties
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment

/**
 * The stored remote config: remote parameters and their versions, the experiments and their
 * state, and the keys changed since the listener was last told.
 */
internal interface IRemoteConfigService {
    var resetConfigState: Boolean
    val userProperties: UserProperties?
    val remoteParametersProjectVersion: Long?
    val lastSavedRemoteVersion: Long?
    val abTestsProjectVersion: Long?
    val activeExperimentParameterKeys: List<String>

    fun needMigrateABTest(): Boolean
    fun applyNewRemoteParameters(remoteConfig: RemoteConfig): RemoteConfigDiff
    fun updateCurrentRemoteParameters(remoteConfig: RemoteConfig): RemoteConfigDiff
    fun applyAbTestConfig(remoteConfig: RemoteConfig)
    fun applyExperiments(experiments: List<AbTestsExperiment>)
    fun createExperimentState()
    fun activeExperimentIsExpired(): Boolean
    fun deleteExpiredExperiments()
    fun hasNotAppliedRemoteParameters(): Boolean
    fun getActualRemoteDefaultKeys(): List<String>
    fun markAsRefused(experiments: List<Long>)
    fun enrichUserData(summaryBackendData: SummaryBackendData?): UserData?
    fun saveUpdatedKeys(keys: Map<String, DTDRemoteConfigSource>)
    fun clearUpdatedKeys()
    fun clearVersion()
    fun resetParametersVersion()
    fun deleteActiveConfig()
    fun deleteRemoteDataForUsers(usersIds: List<Long>)
}
