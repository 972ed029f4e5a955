package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.repository.InvolvedExperiment
import com.eltenix.analytics.internal.backend.repository.RemoteConfig
import com.eltenix.analytics.internal.domain.events.abTests.SuitableExperiments

/**
 * Asks the backend for the remote config and for offers, and hands each answer to the callback
 * set for it.
 */
internal interface IAbTestConfigService {
    /**
     * Both receive calls report only through the callbacks, so set them first. An answer without a
     * callback is dropped.
     */
    fun receiveABConfig()
    fun receiveAbBackendOffers()
    fun setConfigUpdate(callback: (RemoteConfig) -> Unit)
    fun setConfigUpdateNoConnection(callback: () -> Unit)
    fun setOfferUpdate(callback: (List<InvolvedExperiment>, SuitableExperiments) -> Unit)
    fun setOfferNoConnection(callback: () -> Unit)
    fun setOfferUserChanged(callback: () -> Unit)
    fun setOfferError(callback: (Exception) -> Unit)
}
