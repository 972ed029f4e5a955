/*
 * Keeps remote-config maps per user, both in memory and as JSON files under a per-app-key folder,
 * where one user folder is marked active by a name prefix and the others are kept as archives.
 * initialize queues creation of the base folder, and most file work is then posted to the
 * remote-config storage queue; isUserCanBeChanged, isUserCanBeReplaced and deleteActiveConfig
 * touch files on the caller's thread. writeConfig stores a NewConfig file, activateNewConfig
 * promotes it to ActiveConfig, and readConfig picks or renames the user folder for an id and loads
 * both maps. awaitIfRead lets a caller block briefly until readConfig has loaded, through a
 * chained onComplete callback.
 */
package com.eltenix.analytics.internal.storage.remoteconfig

import android.content.Context
import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue
import com.eltenix.analytics.internal.queue.QueueManager
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

internal class RemoteConfigStorage : IRemoteConfigStorage {

	/**
	 * Guards the chaining of onComplete and the clearing done in clearLocalConfigs.
	 */
	private val lock = Any()

	private var appKey: String? = null

	/**
	 * Set only by readConfig after both files load, and cleared by resetIsReady; awaitIfRead
	 * returns at once while it is true.
	 */
	private var isRead = false
	override var currentConfigIsUsed = false

	/**
	 * Holds every callback registered through setOnCompleteCallback, chained, and is called at the
	 * end of each readConfig task.
	 */
	private var onComplete: (() -> Unit)? = null

	internal var fileDirectory: File? = null
	/**
	 * The folder whose NewConfig and ActiveConfig files the other methods use; set by writeConfig
	 * and readConfig, and null until one of them succeeds.
	 */
	internal var activeUserFolder: File? = null

	private var localActiveConfig: Map<String, ConfigValue>? = null
	private var localNewConfig: Map<String, ConfigValue>? = null
	/**
	 * Last non-empty user id passed to isUserCanBeChanged or isUserCanBeReplaced; null means none
	 * has been seen, which counts as unauthorized.
	 */
	private var prevUserId: String? = null

	override fun initialize(appKey: String, context: Context) {
		this.appKey = appKey
		// fileDirectory stays null until this task runs, so queued calls must come after
		// initialize to see it.
		QueueManager.remoteConfigStorageQueue {
			fileDirectory = createRemoteConfigFolder(context, appKey)
		}
	}

	override fun clearLocalConfigs() {
		synchronized(lock) {
			localActiveConfig = null
			localNewConfig = null
		}
	}

	/**
	 * Runs on the caller's thread. A file that exists is deleted and its in-memory map becomes
	 * empty, not null; a missing file leaves its map as it was.
	 */
	override fun deleteActiveConfig() {
		activeUserFolder?.also { userFolder ->
			runCatching {
				val newConfig = File(userFolder, NEW_CONFIG_NAME)
				val activeConfig = File(userFolder, ACTIVE_CONFIG_NAME)
				if (newConfig.exists()) {
					localNewConfig = mutableMapOf()
					newConfig.delete()
				}
				if (activeConfig.exists()) {
					localActiveConfig = mutableMapOf()
					activeConfig.delete()
				}

			}.onFailure {
				it.printStackTrace()
			}
		}
	}

	/**
	 * Only the default prefix is stripped before matching, so an active folder such as
	 * DTD_Active_x never equals the id x and is kept.
	 */
	override fun removeInactiveConfigFolders(usersIds: List<String>) {
		QueueManager.remoteConfigStorageQueue {
			runCatching {
				fileDirectory?.listFiles()?.forEach { folder ->
					val folderName = if (folder.name.startsWith(DEFAULT_PREFIX)) {
						folder.name.removePrefix(DEFAULT_PREFIX)
					} else folder.name
					usersIds.forEach { userId ->
						if (folderName == userId) {
							folder.deleteRecursively()
						}
					}
				}
			}.onFailure {
				it.printStackTrace()
			}
		}
	}

	/**
	 * In-memory map only; null until readConfig, activateNewConfig or deleteActiveConfig sets it.
	 */
	override val activeConfig get() = localActiveConfig

	override fun awaitIfRead() {
		if (isRead) return
		val waiter = CountDownLatch(1)
		// The callback gets the latch; the wait gives up after 5 seconds, so the caller goes on
		// even if no read finishes.
		setOnCompleteCallback(RemoteConfigStorageAwaitIfReadClosure(waiter))
		waiter.await(5, TimeUnit.SECONDS)
	}

	/**
	 * Example: the only folder is DTD_Active_DTD_Default_abc and prevUserId is null. For u1 the
	 * default is present and no folder matches u1, so this returns false and records u1. A later
	 * call with u2 is no longer unauthorized, and since currentUserId is DTD_Default_abc it
	 * returns true.
	 */
	override fun isUserCanBeChanged(userId: String): Boolean {
		fileDirectory?.also { directory ->
			if (File(directory, DEVICE_COUNTING).exists()) return false // we should't change user when device's counting enable
			directory.listFiles()?.also { folders ->
				val isDefaultUserPresent = folders.firstOrNull { it.name.contains("$ACTIVE_PREFIX$DEFAULT_PREFIX") } != null
				// Only the active prefix is removed, so for a default user this id still starts
				// with DTD_Default_.
				val currentUserId = folders.firstOrNull { it.name.contains(ACTIVE_PREFIX) }?.let {
					it.name.removePrefix(ACTIVE_PREFIX)
				}
				val isUserUnauthorized = prevUserId == null && !folders.any {
					var folderName = it.name
					if (folderName.startsWith(ACTIVE_PREFIX)) folderName = folderName.removePrefix(ACTIVE_PREFIX)
					if (folderName.startsWith(DEFAULT_PREFIX)) folderName = folderName.removePrefix(DEFAULT_PREFIX)
					folderName == userId
				}
				prevUserId = userId.ifEmpty { null }
				return !(isDefaultUserPresent && isUserUnauthorized) && userId != currentUserId
			}
		}
		return false
	}

	/**
	 * False when the device-counting marker exists, the ids match, no folder matches fromUserId
	 * after both prefixes are stripped, or no folder is active. Otherwise it records toUserId and
	 * is true only when the active folder's name without the active prefix equals toUserId.
	 */
	override fun isUserCanBeReplaced(fromUserId: String, toUserId: String): Boolean {
		fileDirectory?.also { directory ->
			if (File(directory, DEVICE_COUNTING).exists()) return false // we should't change user when device's counting enable

			if (fromUserId == toUserId) return false // And we shouldn't change user to same user
			directory.listFiles()?.also { folders ->
				// User can be changed if folder with fromUserId exists
				folders.firstOrNull {
					var folderName = it.name
					if (folderName.startsWith(ACTIVE_PREFIX)) folderName = folderName.removePrefix(ACTIVE_PREFIX)
					if (folderName.startsWith(DEFAULT_PREFIX)) folderName = folderName.removePrefix(DEFAULT_PREFIX)
					folderName == fromUserId
				} ?: return false

				val currentUserId = folders.firstOrNull { it.name.contains(ACTIVE_PREFIX) }?.let {
					it.name.removePrefix(ACTIVE_PREFIX)
				} ?: return false
				prevUserId = toUserId.ifEmpty { null }
				return currentUserId == toUserId
			}
		}
		return false
	}

	override fun renameActiveConfigFolder(userId: String?, isDefaultUser: Boolean) {
		QueueManager.remoteConfigStorageQueue(RemoteConfigStorageRenameActiveConfigFolderClosure(userId, this, isDefaultUser))
	}

	override fun resetIsReady() {
		// The next awaitIfRead then blocks until a later readConfig completes.
		isRead = false
	}

	override fun writeConfig(userId: String, isDefault: Boolean, config: Map<String, ConfigValue>) {
		QueueManager.remoteConfigStorageQueue {
			fileDirectory?.also { directory ->
				runCatching {
					directory.listFiles()?.also { folders ->
						folders.firstOrNull {
							it.name.startsWith(ACTIVE_PREFIX)
						}?.also { currentConfig ->
							val current = currentConfig.name.removePrefix(ACTIVE_PREFIX)
							// The comparison uses the name with only the active prefix removed; a
							// folder that differs loses the prefix and becomes an archive.
							if (current != userId) {
								runCatching {
									// rename oldConfig to archive - current config
									val archive = File(directory, current)
									currentConfig.renameTo(archive)
								}.onFailure {
									it.printStackTrace()
								}
							}
						}
					}

					val newConfigFolder = File(directory, ACTIVE_PREFIX + if (isDefault) (DEFAULT_PREFIX + userId) else (userId))
					if (!newConfigFolder.exists()) {
						newConfigFolder.mkdirs()
					}
					activeUserFolder = newConfigFolder
					val newConfigFile = File(newConfigFolder, NEW_CONFIG_NAME)
					// Each entry becomes an object with one pair mapping value text to source
					// number (see toJson). ActiveConfig is left alone until activateNewConfig.
					newConfigFile.writeText(config.toJson().toString())
					localNewConfig = config
				}.onFailure {
					it.printStackTrace()
				}
			}
		}
	}

	override fun updateNewConfig(newConfig: Map<String, ConfigValue>) {
		localNewConfig = newConfig
	}

	override fun activateNewConfig() {
		// The memory switch happens at once, while the file rename runs later on the queue.
		localNewConfig?.also {
			localActiveConfig = it
		}
		QueueManager.remoteConfigStorageQueue {
			runCatching {
				activeUserFolder?.also { userFolder ->
					val newConfig = File(userFolder, NEW_CONFIG_NAME)
					val activeConfig = File(userFolder, ACTIVE_CONFIG_NAME)
					if (newConfig.exists()) {
						if (activeConfig.exists()) activeConfig.delete()
						// The new file is moved rather than copied, so NewConfig is gone from disk
						// afterwards.
						newConfig.renameTo(File(userFolder, ACTIVE_CONFIG_NAME))
					}
				}
			}.onFailure {
				it.printStackTrace()
			}
		}
	}

	override fun readConfig(userId: String?) {
		QueueManager.remoteConfigStorageQueue {
			runCatching {
				// These returns leave the whole task, so onComplete is not called and an
				// awaitIfRead waiter stays blocked until its timeout.
				val directory = fileDirectory ?: return@remoteConfigStorageQueue
				val folderList = directory.listFiles() ?: return@remoteConfigStorageQueue
				val userFolder = folderList.run {
					var deviceCountEnable = false
					val folders = mutableMapOf<String, File>()
					// The default-active case comes before the plain active case because its name
					// also starts with ACTIVE_PREFIX. When two entries share a key, the one listed
					// later replaces the earlier.
					forEach { file ->
						when {
							file.name.startsWith(DEVICE_COUNTING) -> deviceCountEnable = true
							file.name.startsWith("$ACTIVE_PREFIX$DEFAULT_PREFIX") -> folders["$ACTIVE_PREFIX$DEFAULT_PREFIX"] = file

							file.name.startsWith(ACTIVE_PREFIX) -> folders[ACTIVE_PREFIX] = file
							file.name.startsWith(DEFAULT_PREFIX) -> folders[DEFAULT_PREFIX] = file
							else -> folders[file.name] = file
						}
					}
					var newSrc: File? = null
					if (userId == null) {
						newSrc = folders["$ACTIVE_PREFIX$DEFAULT_PREFIX"] ?: folders[ACTIVE_PREFIX]
					} else if (userId.isNotEmpty()) {
						if (deviceCountEnable) {
							// The first entry in insertion order of the map, whatever kind of
							// folder it is, becomes DTD_Active_<userId>.
							val old: File? = folders.values.firstOrNull()
							newSrc = old.renameFolderWithPrefix(ACTIVE_PREFIX, userId)
						} else {
							val active =
								folders["$ACTIVE_PREFIX$DEFAULT_PREFIX"] ?: folders[ACTIVE_PREFIX]
							newSrc = active
							val activeUserId = active?.name?.removePrefix(ACTIVE_PREFIX)
							if (activeUserId != userId) {
								val defaultSrc = folders["$ACTIVE_PREFIX$DEFAULT_PREFIX"]
								val currentSrc = folders[ACTIVE_PREFIX]
								val newDest = folders[userId]
								// Example: folders DTD_Active_a and b, userId b. newDest is b,
								// renamed to DTD_Active_b, and currentSrc DTD_Active_a is then
								// renamed to a.
								newSrc = when {
									newDest == null -> {
										// old default to newDest
										defaultSrc.renameFolderWithPrefix(ACTIVE_PREFIX, userId)
									} else -> {
										// rewrite current with newDest
										newDest.renameFolderWithPrefix(ACTIVE_PREFIX, userId)
									}
								}.also {
									// strip the active prefix from old default and current
									deleteFolderPrefix(defaultSrc, ACTIVE_PREFIX)
									deleteFolderPrefix(currentSrc, ACTIVE_PREFIX)
								}
							}
						}
					} else if (userId == "") {
						newSrc = folders["$ACTIVE_PREFIX$DEFAULT_PREFIX"]
						if (newSrc == null) {
							if (deviceCountEnable) {
								val old: File? = folders.values.firstOrNull()
								val oldId = old?.name?.removePrefix(ACTIVE_PREFIX)
								val newSrcName = "$ACTIVE_PREFIX$DEFAULT_PREFIX$oldId"
								newSrc = File(directory, newSrcName)
								old?.renameTo(newSrc)
							} else {
								val default = folders[DEFAULT_PREFIX]
								// The default folder's name already carries DEFAULT_PREFIX, so
								// DTD_Default_x becomes DTD_Active_DTD_Default_x.
								newSrc = default.renameFolderWithPrefix(ACTIVE_PREFIX, default?.name)
								val active = folders[ACTIVE_PREFIX]
								deleteFolderPrefix(active, ACTIVE_PREFIX)
							}
						}
					}
					newSrc
				}
				val newConfig = File(userFolder, NEW_CONFIG_NAME)
				val activeConfig = File(userFolder, ACTIVE_CONFIG_NAME)
				// A missing file gives a null map. If reading throws, isRead stays unchanged, but
				// onComplete below still runs.
				localNewConfig = if (newConfig.exists()) JSONObject(newConfig.readText()).fromJson() else null
				localActiveConfig = if (activeConfig.exists()) JSONObject(activeConfig.readText()).fromJson() else null
				activeUserFolder = userFolder
				isRead = true
			}.onFailure {
				it.printStackTrace()
			}
			onComplete?.invoke()
		}
	}

	private fun setOnCompleteCallback(callback: () -> Unit) {
		// Chained, so an earlier waiter is released too.
		synchronized(lock) {
			val previous = onComplete
			// The wrapper calls the earlier chain first, then the new callback.
			onComplete = { previous?.invoke(); callback() }
		}
		QueueManager.remoteConfigStorageQueue {
			// Covers a read that finished before the callback was registered, so the waiter is
			// released without another readConfig.
			if (isRead) onComplete?.invoke()
		}
	}

	override fun setCountingType(isUserCounting: Boolean) {
		QueueManager.remoteConfigStorageQueue {
			fileDirectory?.also { directory ->
				runCatching {
					val deviceCountingFile = File(directory, DEVICE_COUNTING)
					// The marker file exists exactly when device counting is selected; the
					// user-change checks refuse while it exists.
					if (isUserCounting) {
						if (deviceCountingFile.exists()) deviceCountingFile.delete()
					} else {
						if (!deviceCountingFile.exists()) deviceCountingFile.createNewFile()
					}
				}.onFailure {
					it.printStackTrace()
				}
			}
		}
	}

	override fun renameConfig(fromUserId: String, toUserId: String) {
		QueueManager.remoteConfigStorageQueue {
			fileDirectory?.also { directory ->
				runCatching {
					// Only a folder named exactly fromUserId, with neither prefix, is matched.
					val fromUserConfig = File(directory, fromUserId)
					if (fromUserConfig.exists()) {
						fromUserConfig.renameTo(File(directory, toUserId))
					}
				}.onFailure {
					it.printStackTrace()
				}
			}
		}
	}

	/**
	 * Layout is filesDir/eltenix_remotes/<appKey>. On failure this returns null, and every file
	 * step that needs fileDirectory is skipped.
	 */
	private fun createRemoteConfigFolder(context: Context, projectFolderName: String): File? {
		return runCatching {
			val parent = File(context.filesDir, ELTENIX_REMOTES).also {
				if (!it.exists()) it.mkdirs()
			}
			File(parent, projectFolderName).also {
				if (!it.exists()) it.mkdirs()
			}
		}.getOrElse {
			it.printStackTrace()
			null
		}
	}

	/**
	 * JSONObject(this) is overwritten key by key. Example: ConfigValue(42, source with value 1) is
	 * written as {"42": 1}, so it reads back with the String "42" as its value.
	 */
	private fun Map<String, ConfigValue>.toJson() = JSONObject(this).also { newJson ->
		forEach { (key, configValue) ->
			newJson.put(key, JSONObject().apply {
				put(configValue.value.toString(), configValue.source.value)
			})
		}
	}

	private fun File?.renameFolderWithPrefix(prefix: String, name: String?): File? {
		if (this == null) return null
		val destFile = File(fileDirectory, prefix + name)
		// The result of renameTo is ignored; the destination is returned even if the rename fails.
		renameTo(destFile)
		return destFile
	}

	private fun deleteFolderPrefix(file: File?, prefix: String): File? {
		if (file == null) return null
		val name = file.name.removePrefix(prefix)
		// The destination is always in fileDirectory, whatever the file's parent folder.
		val destFile = File(fileDirectory, name)
		file.renameTo(destFile)
		return destFile
	}

	private fun JSONObject.fromJson(): Map<String, ConfigValue> {
		val config = mutableMapOf<String, ConfigValue>()
		keys().forEach { key ->
			getJSONObject(key).let {
				JSONObject(it.toString()).run {
					var value: Any = ""
					var source = 0
					// Only the first pair of each entry is read. An entry whose source number
					// matches no DTDRemoteConfigSource is dropped.
					keys().also {
						if (it.hasNext()) {
							value = it.next()
							source = getInt(value)
						}
					}
					DTDRemoteConfigSource.values().firstOrNull { it.value == source }
						?.let { remoteConfigSource ->
							config[key] = ConfigValue(value, remoteConfigSource)
						}
				}
			}
		}
		return config
	}

	companion object {
		/**
		 * An active folder is named ACTIVE_PREFIX, then DEFAULT_PREFIX for a default user, then
		 * the id. An archived folder has the same name without ACTIVE_PREFIX.
		 */
		const val ACTIVE_PREFIX = "DTD_Active_"
		const val DEFAULT_PREFIX = "DTD_Default_"
		const val ACTIVE_CONFIG_NAME = "ActiveConfig"

		const val NEW_CONFIG_NAME = "NewConfig"
		const val DEVICE_COUNTING = "DeviceCounting"

		const val ELTENIX_REMOTES = "eltenix_remotes"
	}
}
