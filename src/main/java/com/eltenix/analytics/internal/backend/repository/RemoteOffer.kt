package com.eltenix.analytics.internal.backend.repository

/**
 * The offer answer: the experiments the user is involved in, with their groups; empty when none.
 */
internal data class RemoteOffer(val involvedExperiments: List<InvolvedExperiment>) : AbTestOffer()
