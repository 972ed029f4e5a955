/*
 * Serves remote config values through a read-only map while keeping the defaults apart from the
 * values currently active. All map reads go to the active map. setDefaultData rebuilds the
 * defaults and fills only the keys with no active value. setRemoteData and resetRemoteData rebuild
 * the active map from a copy of the defaults, and setRemoteData then lays the remote entries over
 * that copy.
 */
package com.eltenix.analytics.external.abtest

import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue

public class DTDRemoteConfigCollection : Map<String, DTDRemoteConfigValue> {
    private var defaultValues: LinkedHashMap<String, DTDRemoteConfigValue> = linkedMapOf()
    private var activeValues: MutableMap<String, DTDRemoteConfigValue> = mutableMapOf()

    override val entries: Set<Map.Entry<String, DTDRemoteConfigValue>>
        get() = activeValues.entries

    override val keys: Set<String>
        get() = activeValues.keys

    override val size: Int
        get() = activeValues.keys.toSet().size

    override val values: Collection<DTDRemoteConfigValue>
        get() = activeValues.values

    override fun containsKey(key: String): Boolean = activeValues.containsKey(key)

    /**
     * Compares only the wrapped value, so equal values from different sources both match.
     */
    override fun containsValue(value: DTDRemoteConfigValue): Boolean =
        activeValues.values.any { it.value == value.value }

    /**
     * A missing key returns a placeholder with source Undefined, never null.
     */
    override fun get(key: String): DTDRemoteConfigValue =
        activeValues[key] ?: DTDRemoteConfigValue("", DTDRemoteConfigSource.Undefined)

    override fun isEmpty(): Boolean = activeValues.isEmpty()

    public fun hasKey(key: String): Boolean = keys.contains(key)

    internal fun resetRemoteData() {
        activeValues = defaultValues.toMutableMap()
    }

    internal fun setDefaultData(defaultData: Map<String, Any>) {
        // Replaces the defaults entirely, but keys dropped here stay active until the next set or
        // reset.
        defaultValues = LinkedHashMap()
        for ((key, value) in defaultData) {
            val dtdValue = DTDRemoteConfigValue(value, DTDRemoteConfigSource.Defaults)
            defaultValues[key] = dtdValue
            // only fill keys that have no active value yet
            if (activeValues[key] == null) {
                activeValues[key] = dtdValue
            }
        }
    }

    internal fun setRemoteData(remoteData: Map<String, ConfigValue>?) {
        // Starting from the defaults means keys absent remotely fall back to Defaults, and a null
        // map acts like a reset.
        activeValues = defaultValues.toMutableMap()
        if (remoteData != null) {
            val mapValues = LinkedHashMap<String, DTDRemoteConfigValue>()
            for ((key, value) in remoteData) {
                mapValues[key] = DTDRemoteConfigValue(value.value, value.source)
            }
            for ((key, value) in mapValues) {
                activeValues[key] = value
            }
        }
    }
}
