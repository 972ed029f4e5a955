/*
 * Sends the remote config and offer requests to the backend on the calling thread and reports each
 * outcome through one of six callbacks, which the owner must set beforehand; an outcome whose
 * callback is unset is silently dropped. receiveABConfig builds its request from the device
 * constants, the active user's level and the SDK version. receiveAbBackendOffers sends the ids of
 * the suitable experiments, then checks whether the active user changed while the request ran.
 * Only the delayed offer no-connection callback runs off the caller's thread, on the retry timer.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.BackendUserCard
import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.backend.RemoteConfigRequestData
import com.eltenix.analytics.internal.backend.Versions
import com.eltenix.analytics.internal.backend.repository.BackendMessage
import com.eltenix.analytics.internal.backend.repository.IBackendRepository
import com.eltenix.analytics.internal.backend.repository.InvolvedExperiment
import com.eltenix.analytics.internal.backend.repository.RemoteConfig
import com.eltenix.analytics.internal.backend.repository.RemoteOffer
import com.eltenix.analytics.internal.domain.events.abTests.SuitableExperiments
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.modues.analytics.SdkConstraints
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Asks the backend inline (the caller is on the incoming queue). Any answer that is not a config
 * or an offer goes to the no-connection callback (for an offer, after a pause of a second).
 */
internal class AbTestConfigService(
    private val backendRepository: IBackendRepository,
    private val projectService: ProjectService,
    private val userService: UserService,
    private val suitableExperimentsService: ISuitableExperimentsService,
    private val appKey: String,
    private val identifiers: () -> Identifiers
) : IAbTestConfigService {
    /**
     * Each callback is null until its setter runs, and a later call to the setter replaces the
     * earlier callback, so there is at most one listener per outcome.
     */
    private var configUpdate: ((RemoteConfig) -> Unit)? = null
    private var configUpdateNoConnection: (() -> Unit)? = null
    private var offerUpdate: ((List<InvolvedExperiment>, SuitableExperiments) -> Unit)? = null
    private var offerNoConnection: (() -> Unit)? = null
    private var offerUserChanged: (() -> Unit)? = null
    private var offerError: ((Exception) -> Unit)? = null
    /**
     * A single daemon thread for the delayed no-connection calls; being a daemon, it does not keep
     * the process alive.
     */
    private val retryTimer = Executors.newSingleThreadScheduledExecutor { Thread(it, "eltenix-offer-retry").apply { isDaemon = true } }

    override fun receiveABConfig() {
        val constants = projectService.deviceConstants
        val request = RemoteConfigRequestData(
            Versions(SdkConstraints.sdkVersion),
            BackendUserCard(constants.language, userService.userLevel, constants.deviceVersionKey)
        )
        // identifiers() is read on each request, so the device ids current at that moment go with
        // it.
        val answer = backendRepository.requestABTestConfig(appKey, BackendMessage(request.json, identifiers()))
        if (answer is RemoteConfig) {
            configUpdate?.invoke(answer)
        } else {
            Logger.warning("[A/B-Test Module] The remote config was not received: ${answer.javaClass.simpleName}")
            configUpdateNoConnection?.invoke()
        }
    }

    /** The offer is asked for the suitable experiments; an answer for a user no longer active is not used. */
    override fun receiveAbBackendOffers() {
        // The user key is read before the request so that a user switch during the request can be
        // detected below.
        val experiments = suitableExperimentsService.getSuitableExperiments()
        val activeUserKey = userService.activeUser.idKey
        // For example, suitable ids 3 and 7 give the body {"experiments":[3,7]}.
        val body = JSONObject().put("experiments", JSONArray(experiments)).toString()
        val answer = try {
            backendRepository.requestABTestOffer(appKey, BackendMessage(body, identifiers()))
        } catch (e: Exception) {
            // Only an exception thrown by the request reaches offerError; the user check and the
            // answer handling are then skipped.
            offerError?.invoke(e)
            return
        }
        when {
            // The user check comes first, so even a RemoteOffer is dropped when the active user's
            // key differs from the one read before the request.
            userService.activeUser.idKey != activeUserKey -> offerUserChanged?.invoke()
            // The ids that were sent are passed back as SuitableExperiments, so the callback knows
            // which experiments the offer answered.
            answer is RemoteOffer -> offerUpdate?.invoke(answer.involvedExperiments, SuitableExperiments(experiments))
            else -> {
                Logger.warning("[A/B-Test Module] The offer was not received: ${answer.javaClass.simpleName}")
                // The callback asks again at once: the pause keeps that from looping until the timeout.
                retryTimer.schedule({ offerNoConnection?.invoke() }, 1, TimeUnit.SECONDS)
            }
        }
    }

    override fun setConfigUpdate(callback: (RemoteConfig) -> Unit) {
        configUpdate = callback
    }

    override fun setConfigUpdateNoConnection(callback: () -> Unit) {
        configUpdateNoConnection = callback
    }

    override fun setOfferUpdate(callback: (List<InvolvedExperiment>, SuitableExperiments) -> Unit) {
        offerUpdate = callback
    }

    override fun setOfferNoConnection(callback: () -> Unit) {
        offerNoConnection = callback
    }

    override fun setOfferUserChanged(callback: () -> Unit) {
        offerUserChanged = callback
    }

    override fun setOfferError(callback: (Exception) -> Unit) {
        offerError = callback
    }
}
