/*
 * Declares storage for remote config maps held per user id: reading, writing, renaming, activating
 * and deleting them, plus a flag for whether the current config is in use. A read may finish
 * later, so callers can block in awaitIfRead until it does.
 */
package com.eltenix.analytics.internal.storage.remoteconfig

import android.content.Context
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue

internal interface IRemoteConfigStorage {
    val activeConfig: Map<String, ConfigValue>?
    var currentConfigIsUsed: Boolean
    fun clearLocalConfigs()
    fun setCountingType(isUserCounting: Boolean)
    fun initialize(appKey: String, context: Context)
    fun readConfig(userId: String?)
    fun writeConfig(
        userId: String,
        isDefault: Boolean,
        config: Map<String, ConfigValue>
    )
    fun updateNewConfig(newConfig: Map<String, ConfigValue>)
    fun renameConfig(fromUserId: String, toUserId: String)
    /**
     * The isDefaultUser flag chooses between two folder names for the same user id.
     */
    fun renameActiveConfigFolder(userId: String?, isDefaultUser: Boolean)
    fun isUserCanBeChanged(userId: String): Boolean
    fun resetIsReady()
    fun removeInactiveConfigFolders(usersIds: List<String>)
    fun deleteActiveConfig()
    fun activateNewConfig()
    fun isUserCanBeReplaced(fromUserId: String, toUserId: String): Boolean
    /**
     * Blocks the caller until a pending read completes, at most 5 seconds; may throw if the waiting thread is
     * interrupted.
     */
    @Throws(InterruptedException::class)
    fun awaitIfRead()
}
