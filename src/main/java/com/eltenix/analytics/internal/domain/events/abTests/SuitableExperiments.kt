package com.eltenix.analytics.internal.domain.events.abTests

/**
 * The ids of the experiments an offer was asked for.
 */
internal data class SuitableExperiments(val suitableExperiments: List<Long>)
