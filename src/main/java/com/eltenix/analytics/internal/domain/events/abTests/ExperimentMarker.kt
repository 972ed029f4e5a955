package com.eltenix.analytics.internal.domain.events.abTests

/**
 * The experiment the user takes part in and the group the offer gave.
 */
internal data class ExperimentMarker(val idKey: Long, val group: String)
