package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.logger.Logger

/**
 * Shared argument checks, each logging what it rejects, and the exclusion check against the
 * backend's settings held in [config].
 */
internal object Validator {
    const val MAX_NAME_LENGTH = 64
    const val MAX_STRING_LENGTH = 255
    const val MAX_COLLECTION_SIZE = 100

    /**
     * The SDK settings in force: excluded events and the custom event parameter limit. The
     * project service sets it when the backend's settings are applied.
     */
    @Volatile
    var config: ConfigEntry = ConfigEntry.defaultConfiguration()

    /**
     * True when the event [code] is excluded as a whole, or when [name] (its string form, or a
     * post's network name) is among the names excluded under it.
     */
    fun isExcluded(code: String, name: Any?): Boolean {
        // An event code absent from excludedEvents is never excluded. An empty name list excludes
        // the code as a whole.
        val names = config.excludedEvents[code] ?: return false
        // For a post only the network name is matched, never the reason.
        val key = if (name is SocialNetworkPostData) name.name else name?.toString()
        val excluded = names.isEmpty() || (key != null && key in names)
        if (excluded) Logger.info("The event [$code]${key?.let { " [$it]" } ?: ""} is excluded by the project settings")
        return excluded
    }

    /**
     * Both bounds are inclusive: with min 1, the value 1 passes and 0 fails.
     */
    fun <T : Comparable<T>> inInterval(method: String, argName: String, value: T, min: T, max: T): Boolean {
        if (value < min || value > max) {
            Logger.error("In the $method method: $argName [$value] must be in [$min..$max]")
            return false
        }
        return true
    }

    fun notNullOrEmpty(method: String, argName: String, value: String?): Boolean {
        // Blank counts as empty, so "   " fails.
        if (value.isNullOrBlank()) {
            Logger.error("In the $method method: $argName is null or empty")
            return false
        }
        return true
    }

    /**
     * Trims [value] and cuts it to [maxLength] characters, warning when it is cut.
     */
    fun cut(method: String, argName: String, value: String, maxLength: Int): String {
        val trimmed = value.trim()
        // The length is measured after trimming. For example, "  abc  " with maxLength 3 returns
        // "abc" without a warning.
        if (trimmed.length <= maxLength) return trimmed
        Logger.warning("In the $method method: $argName [$trimmed] is longer than $maxLength characters and is cut")
        return trimmed.take(maxLength)
    }

    /**
     * Drops entries with a blank name, cuts names to [MAX_NAME_LENGTH] and keeps at most
     * [maxSize] entries, warning about each change.
     */
    fun <T> names(method: String, argName: String, map: Map<String, T>, maxSize: Int = MAX_COLLECTION_SIZE): Map<String, T> {
        // A linked map keeps the caller's iteration order, and that order decides which entries
        // survive the size limit.
        val result = linkedMapOf<String, T>()
        for ((name, value) in map) {
            if (name.isBlank()) {
                Logger.warning("In the $method method: $argName has an empty name, its entry is dropped")
                continue
            }
            // The blank check comes first, so dropped blank names do not use up the limit.
            if (result.size >= maxSize) {
                Logger.warning("In the $method method: $argName has more than $maxSize entries, the rest is dropped")
                break
            }
            // Two names that trim or cut to the same key share one entry: the later value replaces
            // the earlier one.
            result[cut(method, "The name [$name] in $argName", name, MAX_NAME_LENGTH)] = value
        }
        return result
    }
}
