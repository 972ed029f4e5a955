/*
 * Stores what a remote config answer brings for the active user and project. This covers
 * parameters and defaults with their version, the A/B test project's version and user properties,
 * and the experiments with each user's state in them. saveParameters also returns which remote
 * keys were added, changed or dropped; the keys to report are kept in updatedKeys until
 * clearUpdatedKeys. The version, user data and updated keys in memory last only while this object
 * lives. Everything else is read from storage on each call, for whichever user is active then.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.internal.backend.repository.RemoteConfig
import com.eltenix.analytics.internal.backend.repository.RemoteConfigDiff
import com.eltenix.analytics.internal.backend.repository.RemoteParameters
import com.eltenix.analytics.internal.backend.repository.SummaryBackendData
import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.backend.repository.UserProperties
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperimentState
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsProject
import com.eltenix.analytics.internal.domain.events.abTests.RemoteConfigParameters
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.remoteconfig.IRemoteConfigStorage
import com.eltenix.analytics.internal.storage.sqlite.SQLiteStorage
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import org.json.JSONObject

/**
 * Remote parameters and defaults are kept per user (remoteConfigParameters; a remoteVersion of 0
 * means none), the experiments and their version per project, the experiment states per user.
 * The updated keys wait in memory until the config that reports them is applied.
 */
internal class RemoteConfigService(
    private val storage: SQLiteStorage,
    private val userService: UserService,
    private val involvedExperimentsService: InvolvedExperimentsService,
    private val remoteConfigStorage: IRemoteConfigStorage
) : IRemoteConfigService {
    override var resetConfigState = false
    /**
     * Set only by saveParameters and cleared by clearVersion and resetParametersVersion; it is
     * also null until a config is saved in this run.
     */
    private var currentVersion: Long? = null
    /**
     * Keyed by user row id; filled by enrichUserData and emptied per user by
     * deleteRemoteDataForUsers.
     */
    private val userData = mutableMapOf<Long, UserData>()

    /** The keys changed since the config was last applied, with the source they now come from. */
    val updatedKeys = mutableMapOf<String, DTDRemoteConfigSource>()

    override val userProperties: UserProperties?
        get() = storage.abTestProject(userService.activeUser.projectId)?.userProperties?.let { UserProperties.fromJson(it) }

    override val remoteParametersProjectVersion: Long?
        get() = currentVersion

    /**
     * A stored version of 0, as clearVersion writes, reads as null, the same as having no row.
     */
    override val lastSavedRemoteVersion: Long?
        get() = storage.remoteParameters(userService.activeUser.idKey)?.remoteVersion?.takeIf { it != 0L }

    override val abTestsProjectVersion: Long?
        get() = storage.abTestProject(userService.activeUser.projectId)?.version

    /**
     * Empty when no marker is active, when the marked experiment is no longer stored, or when it
     * has no parameters for the marker's group.
     */
    override val activeExperimentParameterKeys: List<String>
        get() = involvedExperimentsService.activeMarker?.let { marker ->
            activeExperiment()?.groupParameters(marker.group)?.keys()?.asSequence()?.toList()
        } ?: listOf()

    /** A migration is pending while the remote config storage holds no config to show. */
    override fun needMigrateABTest(): Boolean = remoteConfigStorage.activeConfig == null

    /**
     * Applying and updating store the answer the same way; both return the diff from
     * saveParameters.
     */
    override fun applyNewRemoteParameters(remoteConfig: RemoteConfig): RemoteConfigDiff = saveParameters(remoteConfig)

    override fun updateCurrentRemoteParameters(remoteConfig: RemoteConfig): RemoteConfigDiff = saveParameters(remoteConfig)

    override fun applyAbTestConfig(remoteConfig: RemoteConfig) {
        val projectId = userService.activeUser.projectId
        // Only the country is kept from the user properties; when the answer has none, an existing
        // project row gets null properties.
        val properties = remoteConfig.userProperties?.let { JSONObject().put("country", it.country).toString() }
        val project = storage.abTestProject(projectId)
        if (project == null) {
            storage.insert(AB_TEST_PROJECT, AbTestsProject(projectId = projectId, version = remoteConfig.experimentsVersion, userProperties = properties))
        } else {
            storage.update(AB_TEST_PROJECT, project.apply { version = remoteConfig.experimentsVersion; userProperties = properties })
        }
    }

    /** Replaces the project's experiments; a stored one keeps its row, so its states stay. */
    override fun applyExperiments(experiments: List<AbTestsExperiment>) {
        val projectId = userService.activeUser.projectId
        val stored = storage.experiments(projectId)
        // Experiments are matched by experimentId, the id from the config, while states point at
        // the stored row's idKey. Deleting first removes the dropped experiments together with
        // their states.
        deleteExperiments(stored.filter { old -> experiments.none { it.experimentId == old.experimentId } })
        experiments.forEach { experiment ->
            val old = stored.find { it.experimentId == experiment.experimentId }
            // Reusing the old idKey updates the same row, so states that point to it stay valid; a
            // new experiment gets a new row.
            if (old == null) storage.insert(AB_TEST_EXPERIMENTS, experiment.copy(projectId = projectId))
            else storage.update(AB_TEST_EXPERIMENTS, experiment.copy(idKey = old.idKey, projectId = projectId))
        }
    }

    /** Gives the active user a state for each experiment that has none yet. */
    override fun createExperimentState() {
        val user = userService.activeUser
        val states = storage.experimentStates(user.idKey)
        storage.experiments(user.projectId).filter { experiment -> states.none { it.experimentId == experiment.idKey } }
            .forEach {
                // A new state starts with empty involvement and RUN_AVAILABLE.
                storage.insert(AB_TEST_STATES, AbTestsExperimentState(userId = user.idKey, experimentId = it.idKey, runAbility = RUN_AVAILABLE, involvement = ""))
            }
    }

    /** The active experiment is gone from the config or completed. */
    override fun activeExperimentIsExpired(): Boolean =
        involvedExperimentsService.activeMarker != null && activeExperiment()?.isCompleted() != false

    override fun deleteExpiredExperiments() {
        deleteExperiments(storage.experiments(userService.activeUser.projectId).filter { it.isCompleted() })
    }

    override fun hasNotAppliedRemoteParameters(): Boolean = updatedKeys.isNotEmpty()

    /** The keys that have a remote value. */
    override fun getActualRemoteDefaultKeys(): List<String> =
        storage.remoteParameters(userService.activeUser.idKey)?.let { RemoteParameters.fromJson(it.parameters).parameters.keys.toList() }
            ?: listOf()

    override fun markAsRefused(experiments: List<Long>) {
        // Creating missing states first makes sure each listed experiment has a state to mark.
        createExperimentState()
        // The given ids are config experiment ids. They are turned into row ids because states
        // refer to rows, and ids of experiments that are not stored are ignored.
        val ids = storage.experiments(userService.activeUser.projectId).filter { it.experimentId in experiments }.map { it.idKey }
        storage.experimentStates(userService.activeUser.idKey).filter { it.experimentId in ids }
            .forEach { storage.update(AB_TEST_STATES, it.apply { runAbility = RUN_REFUSED }) }
    }

    /** The user data the backend sent last for the active user, kept while the SDK runs. */
    override fun enrichUserData(summaryBackendData: SummaryBackendData?): UserData? {
        val userId = userService.activeUser.idKey
        // An answer with user data replaces the data kept for this user and is returned. Without
        // one, the data kept earlier, or null, is returned.
        return summaryBackendData?.userData?.also { userData[userId] = it } ?: userData[userId]
    }

    override fun saveUpdatedKeys(keys: Map<String, DTDRemoteConfigSource>) {
        updatedKeys.putAll(keys)
    }

    override fun clearUpdatedKeys() {
        updatedKeys.clear()
    }

    override fun clearVersion() {
        currentVersion = null
        // Unlike resetParametersVersion, this also zeroes the stored version, so
        // lastSavedRemoteVersion then reads null.
        storage.remoteParameters(userService.activeUser.idKey)?.let { storage.update(REMOTE_PARAMETERS, it.apply { remoteVersion = 0 }) }
    }

    override fun resetParametersVersion() {
        currentVersion = null
    }

    override fun deleteActiveConfig() {
        remoteConfigStorage.deleteActiveConfig()
    }

    override fun deleteRemoteDataForUsers(usersIds: List<Long>) {
        // Ids are user row ids. Parameters, experiment states and kept user data are removed,
        // while the project-wide experiments stay.
        usersIds.forEach { userId ->
            val where = listOf(EventParam("userId", SqlValue.Long(userId)))
            storage.delete(REMOTE_PARAMETERS, where)
            storage.delete(AB_TEST_STATES, where)
            userData.remove(userId)
        }
    }

    private fun activeExperiment(): AbTestsExperiment? = involvedExperimentsService.activeMarker?.let { marker ->
        storage.experiments(userService.activeUser.projectId).find { it.experimentId == marker.idKey }
    }

    private fun deleteExperiments(experiments: List<AbTestsExperiment>) {
        experiments.forEach {
            // States are removed before their experiment row, matched by the row id they point to.
            storage.delete(AB_TEST_STATES, listOf(EventParam("experimentId", SqlValue.Long(it.idKey))))
            storage.delete(AB_TEST_EXPERIMENTS, listOf(EventParam("_id", SqlValue.Long(it.idKey))))
        }
    }

    /**
     * Stores the answer's parameters and defaults for the active user. The diff names the remote
     * keys that are new or have another value (updated) and those no longer sent (deleted).
     */
    private fun saveParameters(remoteConfig: RemoteConfig): RemoteConfigDiff {
        val user = userService.activeUser
        val row = storage.remoteParameters(user.idKey)
        val old = row?.let { RemoteParameters.fromJson(it.parameters).parameters } ?: mapOf()
        val new = remoteConfig.parameters.parameters
        // Values are compared as strings: old {a=1, b=2} and new {b=3, c=4} give deletedKeys [a]
        // and updatedKeys [b, c]. Defaults are stored but not compared.
        val diff = RemoteConfigDiff(
            deletedKeys = old.keys.filter { it !in new }.toMutableList(),
            updatedKeys = new.keys.filter { !old.containsKey(it) || old[it].toString() != new[it].toString() }.toMutableList()
        )
        val parameters = remoteConfig.parameters.toString()
        val defaults = remoteConfig.defaults.toString()
        if (row == null) {
            storage.insert(REMOTE_PARAMETERS, RemoteConfigParameters(
                projectId = user.projectId, userId = user.idKey, remoteVersion = remoteConfig.remoteVersion, defaults = defaults, parameters = parameters
            ))
        } else {
            storage.update(REMOTE_PARAMETERS, row.apply {
                remoteVersion = remoteConfig.remoteVersion
                this.defaults = defaults
                this.parameters = parameters
            })
        }
        // Set only after the row is written, so remoteParametersProjectVersion reports a version
        // that is stored.
        currentVersion = remoteConfig.remoteVersion
        // The user properties come with every answer; they go into the project row applyAbTestConfig made.
        val project = storage.abTestProject(user.projectId)
        // Without a project row nothing is created here, and an answer without user properties
        // leaves the stored ones as they are.
        if (project != null && remoteConfig.userProperties != null) {
            storage.update(AB_TEST_PROJECT, project.apply { userProperties = JSONObject().put("country", remoteConfig.userProperties.country).toString() })
        }
        return diff
    }
}
