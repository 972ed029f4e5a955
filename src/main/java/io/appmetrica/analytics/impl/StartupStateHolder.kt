/*
 * Keeps the latest startup state in memory and passes it to registered listeners. loadStartupState
 * combines the stored startup state with the device id and its hash, then routes the result
 * through onStartupStateChanged, which saves it and notifies every listener. A listener added
 * later gets the current state at once, if there is one. getStartupState throws until some state
 * has been set.
 */
package io.appmetrica.analytics.impl

import android.content.Context
import io.appmetrica.analytics.coreapi.internal.data.ProtobufStateStorage
import io.appmetrica.analytics.coreutils.internal.parsing.JsonUtils
import java.util.concurrent.CopyOnWriteArrayList

class StartupStateHolder : StartupStateListener {

    /**
     * The copy-on-write list lets listeners be added or removed during forEach without a
     * ConcurrentModificationException.
     */
    private val listeners = CopyOnWriteArrayList<StartupStateListener>()

    @Volatile
    private var startupState: StartupState? = null

    fun loadStartupState(context: Context) {
        val storage: ProtobufStateStorage<*> =
            ProtobufStorages.getStorageFactory(StoredStartupState::class.java).create(context)
        val deviceIdStorage = AppMetricaServices.getInstance().getDeviceIdStorageProvider().get()
        val deviceId = synchronized(deviceIdStorage) {
            // The read holds the storage's lock, and the id is null when the JSON has no device_id
            // entry.
            JsonUtils.optStringOrNull(deviceIdStorage.jsonStorage.read(), "device_id")
        }
        val deviceIdHash = deviceIdStorage.getDeviceIdHash()
        val storedStartupState = storage.read() as StoredStartupState
        onStartupStateChanged(StartupState(deviceId, deviceIdHash, storedStartupState))
    }

    override fun onStartupStateChanged(startupState: StartupState) {
        this.startupState = startupState
        listeners.forEach { it.onStartupStateChanged(startupState) }
    }

    fun addListener(listener: StartupStateListener) {
        listeners.add(listener)
        // A late listener receives the already-set state immediately.
        startupState?.let { listener.onStartupStateChanged(it) }
    }

    fun removeListener(listener: StartupStateListener) {
        listeners.remove(listener)
    }

    /**
     * Throws until loadStartupState or onStartupStateChanged has run at least once.
     */
    fun getStartupState(): StartupState = startupState
        ?: throw UninitializedPropertyAccessException("lateinit property startupState has not been initialized")
}
