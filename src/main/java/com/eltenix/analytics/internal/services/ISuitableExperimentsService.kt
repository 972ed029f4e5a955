package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.events.abTests.AudienceLocalData
import com.eltenix.analytics.internal.domain.events.people.People

/**
 * Matches the experiments against the user's audience state and keeps the ones an offer is asked
 * for; processed experiments are not matched again.
 */
internal interface ISuitableExperimentsService {
    fun getSuitableExperiments(): List<Long>
    fun setSuitableExperiments(suitableExperiments: List<Long>?)
    fun hasLocalExperiments(): Boolean

    /** A null event matches the audience state alone. */
    fun searchSuitableExperiments(event: EventObject?): List<Long>
    fun markAsProcessed(experiments: List<Long>)
    fun clearTemporaryProcessedExperiments()
    fun updateActiveAudienceState(localData: AudienceLocalData, people: People, backendUserData: UserData?)
    fun getAudienceStateLevel(): Int?
    fun removeAudienceCheckMarks()
    fun resetAudienceState()
}
