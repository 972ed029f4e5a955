package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.repository.BackendUserData

/**
 * Asks the backend for the SDK settings and the user's backend ids, and reports both through the
 * callbacks.
 */
internal interface IAnalyticsConfigService {
    var onSdkConfigUpdate: ((ConfigEntry) -> Unit)?
    var onIdentifiersUpdate: ((Long) -> Unit)?

    fun receiveAnalyticsConfig()
    /**
     * The answer's ids go through saveUserBackendIds.
     */
    fun receiveUserBackendIds()

    /** Keeps the backend ids of an identification or remote config answer. */
    fun saveUserBackendIds(result: BackendUserData)
    /**
     * Marks the stored ids invalid without removing them.
     */
    fun invalidateUserBackendIds()
}
