// Stand-in for the outside library's type, written from its callers.
package io.appmetrica.analytics.impl

import io.appmetrica.analytics.coreutils.internal.parsing.JsonUtils

/**
 * The device id and its hash, kept in one JSON object ("device_id", "device_id_hash").
 */
internal class DeviceIdStorage(val jsonStorage: JsonFileStorage) {

    fun getDeviceIdHash(): String? = synchronized(this) {
        JsonUtils.optStringOrNull(jsonStorage.read(), "device_id_hash")
    }
}
