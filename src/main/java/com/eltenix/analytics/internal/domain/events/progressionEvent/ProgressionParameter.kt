/*
 * Groups a progression step's required success flag with its optional duration, difficulty and
 * source.
 */
package com.eltenix.analytics.internal.domain.events.progressionEvent

internal data class ProgressionParameter(
    val success: Boolean,
    val duration: Int?,
    val difficulty: Int?,
    val source: String?,
)
