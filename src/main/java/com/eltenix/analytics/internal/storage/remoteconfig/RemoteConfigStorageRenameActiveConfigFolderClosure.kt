/*
 * Renames the active config folder to one named for the given user, then records the new folder on
 * the storage. The first directory entry whose name starts with the active prefix is taken. A null
 * user id, null directory or no matching folder makes the call do nothing, and any thrown error is
 * printed and swallowed.
 */
package com.eltenix.analytics.internal.storage.remoteconfig

import java.io.File

internal class RemoteConfigStorageRenameActiveConfigFolderClosure(
    private val userId: String?,
    private val storage: RemoteConfigStorage,
    private val isDefaultUser: Boolean
) : () -> Unit {
    override fun invoke() {
        userId?.let { userId ->
            storage.fileDirectory?.let { fileDirectory ->
                try {
                    val oldFolder =
                        fileDirectory.listFiles()?.firstOrNull { it.name.startsWith(RemoteConfigStorage.ACTIVE_PREFIX) }
                    oldFolder?.let {
                        val newFolder = if (isDefaultUser) {
                            // For user id u7 the name is ACTIVE_PREFIX, then DEFAULT_PREFIX, then
                            // u7, joined with no separator.
                            File(fileDirectory, "${RemoteConfigStorage.ACTIVE_PREFIX}${RemoteConfigStorage.DEFAULT_PREFIX}$userId")
                        } else {
                            File(fileDirectory, "${RemoteConfigStorage.ACTIVE_PREFIX}$userId")
                        }
                        it.renameTo(newFolder)
                        storage.activeUserFolder = newFolder
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
    }

}
