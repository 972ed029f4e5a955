package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker

/**
 * The experiment the user takes part in, kept as a stored marker.
 */
internal interface IInvolvedExperimentsService {
    /**
     * Returns null when no marker can be loaded.
     */
    fun tryLoadExperimentMarker(): ExperimentMarker?
    fun activateExperimentMarker(marker: ExperimentMarker)
    fun clearExperimentMarker()
    fun isMarkedExperimentFound(): Boolean
    fun isActiveExperimentStarted(): Boolean
    fun stopActiveExperiment()
    fun isExperimentTesting(experimentId: Long): Boolean
    fun isNeedCacheTestingExperiment(): Boolean
}
