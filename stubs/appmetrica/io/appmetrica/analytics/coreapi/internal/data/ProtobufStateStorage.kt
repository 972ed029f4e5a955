// Stand-in for the outside library's type, written from its callers.
package io.appmetrica.analytics.coreapi.internal.data

/**
 * Storage of one state on the device.
 */
internal interface ProtobufStateStorage<T> {
    fun read(): T
    fun save(state: T)
}
