/*
 * Implements the remote config storage as no-ops: nothing is stored, the active config is always
 * empty, and both user-change questions answer false. The only behavior is that readConfig invokes
 * onComplete, which nothing in this class assigns, so it stays null.
 */
package com.eltenix.analytics.internal.storage.remoteconfig

import android.content.Context
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue

internal class RemoteConfigStorageEngine : IRemoteConfigStorage {
    private var onComplete: (() -> Unit)? = null
    /**
     * Returns an empty map rather than the null the interface type allows.
     */
    override val activeConfig: Map<String, ConfigValue>
        get() = mapOf()

    override var currentConfigIsUsed = false
    override fun setCountingType(isUserCounting: Boolean) {}
    override fun initialize(appKey: String, context: Context) {}

    override fun readConfig(userId: String?) {
        // The ?. call skips the callback while onComplete is null.
        onComplete?.invoke()
    }

    override fun writeConfig(
        userId: String,
        isDefault: Boolean,
        config: Map<String, ConfigValue>
    ) {
    }

    override fun isUserCanBeReplaced(fromUserId: String, toUserId: String) = false
    override fun updateNewConfig(newConfig: Map<String, ConfigValue>) {}
    override fun renameConfig(fromUserId: String, toUserId: String) {}
    override fun renameActiveConfigFolder(userId: String?, isDefaultUser: Boolean) {}
    override fun isUserCanBeChanged(userId: String) = false
    override fun resetIsReady() {}
    override fun removeInactiveConfigFolders(usersIds: List<String>) {}
    override fun deleteActiveConfig() {}
    override fun activateNewConfig() {}
    /**
     * Returns at once, since no read here is ever pending.
     */
    override fun awaitIfRead() {}
    override fun clearLocalConfigs() {}
}
