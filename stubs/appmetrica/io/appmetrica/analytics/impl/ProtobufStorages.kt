// Stand-in for the outside library's type, written from its callers.
package io.appmetrica.analytics.impl

import android.content.Context
import io.appmetrica.analytics.coreapi.internal.data.ProtobufStateStorage
import java.io.File

/**
 * Storages of states kept as JSON files under the app's files folder.
 */
internal object ProtobufStorages {

    fun interface Factory<T> {
        fun create(context: Context): ProtobufStateStorage<T>
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getStorageFactory(type: Class<T>): Factory<T> = when (type) {
        StoredStartupState::class.java -> Factory { context ->
            val file = JsonFileStorage(File(context.filesDir, "appmetrica_startup_state.json"))
            object : ProtobufStateStorage<StoredStartupState> {
                override fun read() = file.read()?.let(StoredStartupState::fromJson) ?: StoredStartupState()
                override fun save(state: StoredStartupState) = file.write(state.toJson())
            }
        }
        else -> throw IllegalArgumentException("No storage for ${type.name}")
    } as Factory<T>
}
