package com.eltenix.analytics.internal.services

import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.internal.backend.repository.DefaultParameters
import com.eltenix.analytics.internal.backend.repository.RemoteParameters
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker
import com.eltenix.analytics.internal.storage.sqlite.SQLiteStorage

/**
 * The active user's config: the defaults, over them the remote parameters, over those the
 * parameters of the involved experiment's group. changedConfigParams are the remote config
 * service's updated keys as they stood when the config was built.
 */
internal class UserConfigService(
    private val storage: SQLiteStorage,
    private val userService: UserService,
    private val remoteConfigService: RemoteConfigService,
    private val involvedExperimentsService: InvolvedExperimentsService
) : IUserConfigService {
    /** Core's remote config collection follows it. */
    override var userConfig: Map<String, ConfigValue> = mapOf()
        /**
         * Every assignment, including an equal map, is pushed to Core's remote config.
         */
        private set(value) {
            field = value
            Core.instance.remoteConfig.setRemoteData(value)
        }
    override var changedConfigParams: Map<String, DTDRemoteConfigSource> = mapOf()
        private set
    private var currentLevel: Int? = null

    /** A null marker applies the experiment activated in this run, if any. */
    override fun toRemoteConfigParameters(marker: ExperimentMarker?) {
        // A copy taken before the build, so later changes to updatedKeys do not show here.
        changedConfigParams = remoteConfigService.updatedKeys.toMap()
        userConfig = build(marker ?: involvedExperimentsService.activeMarker)
    }

    /**
     * Drops the user's stored remote values (the defaults stay), so the next config answer brings
     * them back as updated keys.
     */
    override fun resetParametersToDefaults() {
        // The row keeps its defaults and only the remote layer is emptied. Without a row, nothing
        // is stored.
        storage.remoteParameters(userService.activeUser.idKey)?.let { storage.update(REMOTE_PARAMETERS, it.apply { parameters = "{}" }) }
        // The experiment layer is dropped as well.
        userConfig = build(null)
    }

    /** The defaults and remote parameters, without an experiment. */
    override fun resetParametersToLocal() {
        userConfig = build(null)
    }

    /**
     * A level set here wins over the stored one until it is set back to null.
     */
    override fun getCurrentUserLevel(): Int = currentLevel ?: userService.userLevel

    override fun setCurrentUserLevel(level: Int?) {
        currentLevel = level
    }

    private fun build(marker: ExperimentMarker?): Map<String, ConfigValue> {
        val user = userService.activeUser
        // A later layer replaces the value at a key that is already present, and the key keeps its
        // first position in the map.
        val config = linkedMapOf<String, ConfigValue>()
        // Without a remote-parameters row, the config has neither defaults nor remote values.
        storage.remoteParameters(user.idKey)?.let { row ->
            DefaultParameters.fromJson(row.defaults).defaults.forEach { (key, value) ->
                config[key] = ConfigValue(value, DTDRemoteConfigSource.Defaults)
            }
            // A null remote value leaves the default in place.
            RemoteParameters.fromJson(row.parameters).parameters.forEach { (key, value) ->
                if (value != null) config[key] = ConfigValue(value, DTDRemoteConfigSource.Remote)
            }
        }
        // A marker whose experiment or group is not stored adds nothing.
        if (marker != null) storage.experiments(user.projectId).find { it.experimentId == marker.idKey }
            ?.groupParameters(marker.group)?.let { group ->
                group.keys().forEach { key -> config[key] = ConfigValue(group.get(key), DTDRemoteConfigSource.AbTest) }
            }
        return config
    }
}
