/*
 * Lists the reserved profile keys and looks one up by its string value, ignoring case, so "TESTER"
 * finds Tester and an unknown key gives null.
 */
package com.eltenix.analytics.internal.modues.people

internal enum class PeopleReservedKeys(val value: String) {
    Cheater("cheater"),
    Tester("tester");

    companion object {
        fun contains(key: String): PeopleReservedKeys? {

            val found = values().find {
                it.value.equals(key, true)

            }

            found?.also {
                return it
            }

            return null
        }
    }
}
