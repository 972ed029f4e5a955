/*
 * Records a named location with optional source and difficulty; its timestamp is set at
 * construction and left out of equals, hashCode and copy.
 */
package com.eltenix.analytics.internal.domain.events.progressionEvent

internal data class Location(
    val name: String,
    val source: String?,
    val difficulty: Int?
){
    val timestamp: Long = System.currentTimeMillis()
}
