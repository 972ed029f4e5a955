/*
 * Holds the three optional backend identifiers and, when printed, lists only the ones that are
 * set, each on its own tab-indented line.
 */
package com.eltenix.analytics.internal.backend.repository

data class UserIdentifications internal constructor(
    val eltenixId: Long? = null,
    val crossPlatformEltenixId: Long? = null,
    val eltenixIdTimestamp: Long? = null): BackendUserData() {

    override fun toString() = StringBuffer().let { buffer ->
        eltenixId?.also { buffer.append("\teltenixId: $it\n") }
        crossPlatformEltenixId?.also { buffer.append("\tcrossPlatformEltenixId: $it\n") }
        eltenixIdTimestamp?.also { buffer.append("\teltenixIdTimestamp: $it\n") }
        // With all three fields null nothing was appended, so a fixed placeholder is returned
        // instead of an empty string.
        if (buffer.isEmpty()) {
            "Empty failed"
        } else {
            buffer.toString()
        }
    }

}
