package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.progressionEvent.Location
import com.eltenix.analytics.internal.domain.events.tutorial.TutorialMark
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.SQLiteStorage
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * The project's users and the active one (projects.activeUserId). The default user carries the
 * device identifier as its userId. The started progression and the current balance mark are kept
 * in memory for whoever is active; the callers clear them when the user changes.
 */
internal class UserService(
    private val storage: SQLiteStorage,
    private val projectService: ProjectService
) : IUserService {
    /**
     * Read once; the service stays bound to this project.
     */
    private val projectId = projectService.deviceIdentifiers.projectId

    /**
     * Needs projectId and storage, declared above. A stored active id that matches no user falls
     * back to the default user, created if absent, and that choice is saved.
     */
    var activeUser: User = project().activeUserId?.let { id -> users().find { it.idKey == id } }
        ?: (users().find { it.isDefaultUser } ?: createUser("")).also { saveActiveUserId(it) }
        private set

    private var location: Location? = null
    private var balanceSent = false
    private var identifierRequests = true
    private var levelIsChanged: ((Int) -> Unit)? = null
    private var userIsChanged: ((Boolean) -> Unit)? = null
    private var usersIdsForDelete: ((List<Long>) -> Unit)? = null

    fun saveUser(user: User) {
        storage.update("users", user)
        // Keeps the in-memory active user in step when its row is saved from another instance.
        if (user.idKey == activeUser.idKey) activeUser = user
    }

    override fun getUserLevel(): Int = activeUser.level

    override fun setUserLevel(userLevel: Int) {
        // An unchanged level saves nothing and calls no callback.
        if (activeUser.level == userLevel) return
        saveUser(activeUser.apply { level = userLevel })
        levelIsChanged?.invoke(userLevel)
    }

    override fun isDefaultUser(): Boolean = activeUser.isDefaultUser

    override fun isBalanceSentForActiveUser(): Boolean = balanceSent

    override fun isIdentifierRequestsEnable(): Boolean =
        identifierRequests && projectService.config.identifierRequestsEnabled

    override fun getActiveUserId(): String? = activeUser.userId

    override fun getAllUsers(): List<User> = users()

    /**
     * Users whose data should go: none while users are counted, all but the active one while
     * devices are counted.
     */
    override fun getInactiveUsers(): List<User> =
        if (projectService.isUserCounting()) listOf() else users().filter { it.idKey != activeUser.idKey }

    override fun getInProgressData(): List<String>? = location?.let { listOf(it.name) }

    override fun getLocation(): Location? = location

    override fun activateLocation(location: Location) {
        this.location = location
    }

    override fun clearLocation(isUserChanged: Boolean) {
        // Logged only when a progression was active.
        if (isUserChanged) location?.let { Logger.debug("The progression [${it.name}] is dropped, the user changed") }
        location = null
    }

    /**
     * An empty userId activates the default user. A user without a row gets one. When the default
     * user gets its first real id, the new user takes over its A/B-test state and the change
     * callback is told so (firstReceiving).
     */
    override fun activateUser(userId: String) {
        val users = users()
        // With no default row stored, an empty id creates a new default user.
        val known = if (userId.isEmpty()) users.find { it.isDefaultUser } else users.find { it.userId == userId }
        val user = known ?: createUser(userId)
        // Switching to the user already active does nothing, not even the callback.
        if (user.idKey == activeUser.idKey) return
        // True for an id with no row while every user stored before it is a default one, also when
        // none is stored.
        val firstReceiving = known == null && users.all { it.isDefaultUser }
        if (firstReceiving) {
            // These read activeUser, so they must run before it is replaced.
            storage.remoteParameters(activeUser.idKey)?.let { storage.update(REMOTE_PARAMETERS, it.apply { this.userId = user.idKey }) }
            storage.experimentStates(activeUser.idKey).forEach { storage.update(AB_TEST_STATES, it.apply { this.userId = user.idKey }) }
        }
        activeUser = user
        // The choice is stored, so the next start activates the same user.
        saveActiveUserId(user)
        userIsChanged?.invoke(firstReceiving)
    }

    /**
     * The user keeps its row and data under the new id; a renamed default user becomes a named one.
     */
    override fun replaceUserId(user: User, toUserId: String) {
        // The old id is kept as previousUserId.
        user.previousUserId = user.userId
        user.userId = toUserId
        user.isDefaultUser = false
        saveUser(user)
    }

    override fun removeInactiveUsersData(users: List<User>) {
        users.forEach { user ->
            storage.delete("users", listOf(EventParam("_id", SqlValue.Long(user.idKey))))
            // Only users and tutorial marks are deleted here. The callback gets the ids so other
            // stores can drop their rows.
            storage.delete("tutorialMarkEntry", listOf(EventParam("userId", SqlValue.Long(user.idKey))))
        }
        usersIdsForDelete?.invoke(users.map { it.idKey })
    }

    override fun changeCurBalanceSentMark(isSent: Boolean) {
        balanceSent = isSent
    }

    /**
     * A zero id means none has been received.
     */
    override fun hasElteNixIds(): Boolean = projectService.deviceIdentifiers.eltenixId != 0L

    override fun needResetElteNixIds(): Boolean = !projectService.deviceIdentifiers.isValid

    override fun disableIdentifierRequests() {
        identifierRequests = false
    }

    override fun isTutorialStepMarked(step: Int): Boolean = storage.select(
        "tutorialMarkEntry", TutorialMark.getColumnsTypes(),
        listOf(EventParam("userId", SqlValue.Long(activeUser.idKey)), EventParam("step", SqlValue.Int(step)))
    ).isNotEmpty()

    override fun markTutorialStep(step: Int) {
        // No check for an existing mark: marking a step twice adds a second row, which still reads
        // as marked.
        storage.insert("tutorialMarkEntry", TutorialMark(userId = activeUser.idKey, step = step))
    }

    /**
     * Stores whether the level resources are aggregated from a level up (true) or were reset by a
     * level set directly (false).
     */
    override fun resourceAggregation(isLevelUp: Boolean) {
        saveUser(activeUser.apply { isResourceAggregationEnable = isLevelUp })
    }

    override fun setLevelIsChanged(callback: (Int) -> Unit) {
        levelIsChanged = callback
    }

    override fun setUserIsChanged(callback: (Boolean) -> Unit) {
        userIsChanged = callback
    }

    override fun setUsersIdsForDelete(callback: (List<Long>) -> Unit) {
        usersIdsForDelete = callback
    }

    private fun users() = storage.select(
        "users", User.getColumnsTypes(), listOf(EventParam("projectId", SqlValue.Long(projectId)))
    ).map { it as User }

    /**
     * first() throws if the project row is missing.
     */
    private fun project() = storage.select(
        "projects", Project.getColumnsTypes(), listOf(EventParam("_id", SqlValue.Long(projectId)))
    ).first() as Project

    private fun createUser(userId: String): User {
        val isDefault = userId.isEmpty()
        // The default user takes the device identifier as its userId.
        val id = if (isDefault) projectService.deviceIdentifiers.deviceIdentifier else userId
        return User(projectId = projectId, userId = id, isDefaultUser = isDefault).also { storage.insert("users", it) }
    }

    /**
     * Writes the active user id into a fresh read of the project row, so the values the project
     * service keeps there are not overwritten.
     */
    private fun saveActiveUserId(user: User) {
        storage.update("projects", project(), listOf(EventParam("activeUserId", SqlValue.LongOrNull(user.idKey))))
    }
}
