/*
 * Fetches the SDK settings and the device's backend ids on the calling thread and reports them
 * through two callbacks, each null until set. receiveUserBackendIds sends an empty JSON body and
 * hands the answer to saveUserBackendIds, which also takes summary answers from elsewhere and
 * unwraps their identifications. The stored ids carry a validity flag: saving sets it, and
 * invalidateUserBackendIds clears it.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.ConfigSuccess
import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.backend.Versions
import com.eltenix.analytics.internal.backend.repository.BackendMessage
import com.eltenix.analytics.internal.backend.repository.BackendUserData
import com.eltenix.analytics.internal.backend.repository.IBackendRepository
import com.eltenix.analytics.internal.backend.repository.SummaryBackendData
import com.eltenix.analytics.internal.backend.repository.UserIdentifications
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.modues.analytics.SdkConstraints

/**
 * Asks the backend for the SDK settings and the device's backend ids; the ids, from that answer or
 * from a remote config answer, are kept in the project's device identifiers.
 */
internal class AnalyticsConfigService(
    private val backendRepository: IBackendRepository,
    private val projectService: ProjectService,
    private val userService: UserService,
    private val appKey: String,
    private val identifiers: () -> Identifiers
) : IAnalyticsConfigService {
    override var onSdkConfigUpdate: ((ConfigEntry) -> Unit)? = null
    override var onIdentifiersUpdate: ((Long) -> Unit)? = null

    override fun receiveAnalyticsConfig() {
        // The body carries only the SDK version; any answer that is not a ConfigSuccess is logged,
        // and onSdkConfigUpdate is not called.
        val result = backendRepository.requestConfig(appKey, BackendMessage(Versions(SdkConstraints.sdkVersion).json, identifiers()))
        if (result is ConfigSuccess) onSdkConfigUpdate?.invoke(result.config)
        else Logger.warning("The SDK settings were not received: $result")
    }

    override fun receiveUserBackendIds() {
        saveUserBackendIds(backendRepository.requestBackendUserData(appKey, BackendMessage("{}", identifiers())))
    }

    override fun saveUserBackendIds(result: BackendUserData) {
        // A summary answer holds the ids nested inside it; any other answer type yields null and
        // ends in the warning below.
        val ids = when (result) {
            is SummaryBackendData -> result.userIdentifications
            is UserIdentifications -> result
            else -> null
        }
        val eltenixId = ids?.eltenixId
        // Without an eltenixId nothing is stored and onIdentifiersUpdate is not called, even if
        // the other id fields are present.
        if (eltenixId == null) {
            Logger.warning("The backend ids were not received: $result")
            return
        }
        // copy keeps every other device identifier field and marks the set valid again after an
        // earlier invalidation.
        projectService.saveDeviceIdentifiers(projectService.deviceIdentifiers.copy(
            eltenixId = eltenixId,
            crossPlatformEltenixId = ids.crossPlatformEltenixId,
            eltenixIdTimestamp = ids.eltenixIdTimestamp,
            isValid = true
        ))
        Logger.info("The backend ids received for user [${userService.getActiveUserId() ?: ""}]:\n$ids")
        onIdentifiersUpdate?.invoke(eltenixId)
    }

    override fun invalidateUserBackendIds() {
        // Only the flag changes; the stored ids stay until a later answer replaces them.
        projectService.saveDeviceIdentifiers(projectService.deviceIdentifiers.copy(isValid = false))
    }
}
