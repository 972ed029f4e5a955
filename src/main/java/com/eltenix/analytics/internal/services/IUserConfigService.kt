package com.eltenix.analytics.internal.services

import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker

/**
 * The user's config built from defaults, remote parameters and the experiment group, with the
 * keys that changed.
 */
internal interface IUserConfigService {
    val userConfig: Map<String, ConfigValue>
    val changedConfigParams: Map<String, DTDRemoteConfigSource>

    /** Builds userConfig; with a marker, the group's parameters are applied. */
    fun toRemoteConfigParameters(marker: ExperimentMarker?)
    fun resetParametersToDefaults()
    fun resetParametersToLocal()

    /** The level last set, or the active user's level when null was set. */
    fun getCurrentUserLevel(): Int
    fun setCurrentUserLevel(level: Int?)
}
