/*
 * Tracks deleted and updated remote config keys and merges later diffs into them.
 */
package com.eltenix.analytics.internal.backend.repository

internal data class RemoteConfigDiff(
    var deletedKeys: MutableList<String> = mutableListOf(),
    var updatedKeys: MutableList<String> = mutableListOf()
) {
    fun add(next: RemoteConfigDiff) {
        // Appends to fresh copies, leaving the earlier list objects untouched; duplicate keys are
        // kept.
        deletedKeys = deletedKeys.toMutableList().apply {
            addAll(next.deletedKeys)
        }
        updatedKeys = updatedKeys.toMutableList().apply {
            addAll(next.updatedKeys)
        }
    }
}
