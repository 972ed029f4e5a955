/*
 * Declares the six backend requests the SDK makes. Each takes the app key as appId and a
 * BackendMessage, and returns a typed result, such as a sealed config outcome or a receipt status.
 * Only sendAnalytics also takes a report uuid.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.BackendConfig

internal interface IBackendRepository {
    fun requestABTestConfig(appId: String, message: BackendMessage): RemoteConfigSealedClass
    fun requestABTestOffer(appId: String, message: BackendMessage): AbTestOffer
    fun requestBackendUserData(appId: String, message: BackendMessage): BackendUserData
    fun requestConfig(appId: String, message: BackendMessage): BackendConfig
    fun sendAnalytics(appId: String, message: BackendMessage, reportUuid: String): AnalyticsReport
    fun sendVerifyReceipt(appId: String, message: BackendMessage): DTDVerifyResponse
}
