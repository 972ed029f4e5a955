package com.eltenix.analytics.internal.storage.sqlite

/**
 * The comparison a where condition uses after the column name, with its one placeholder.
 */
internal enum class RemoverPattern(val value: String) {
    /**
     * Appended after the column name; each condition binds one argument to its placeholder.
     */
    Equal(" = ?"),
    Less(" < ?"),
    More(" > ?")
}
