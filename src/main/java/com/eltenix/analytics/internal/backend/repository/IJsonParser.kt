/*
 * Each method takes one answer body as text and returns the same result kind that
 * IBackendRepository returns for that request.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.backend.BackendConfig

/**
 * Turns backend answers into results.
 */
internal interface IJsonParser {
    fun parseConfig(json: String): BackendConfig
    fun parseBackendUserData(json: String): BackendUserData
    fun parseRemoteConfig(json: String): RemoteConfigSealedClass
    fun parseAbTestOffer(json: String): AbTestOffer
}
