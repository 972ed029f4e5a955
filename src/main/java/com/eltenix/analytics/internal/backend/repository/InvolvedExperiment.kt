package com.eltenix.analytics.internal.backend.repository

/**
 * Data representation in remote data entries
 *
 * @property id experiment id
 * @property group experiment group
 */
internal data class InvolvedExperiment(val id: Long, val group: String)
