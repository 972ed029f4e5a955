/*
 * AnalyticsProxy takes public tracking calls, queues each one with QueueManager.runIncoming, and
 * checks that an IAnalytics implementation has been stored. Event calls then check their arguments
 * with ValidatorRules, drop event kinds that Validator.isExcluded reports, and forward only the
 * accepted values to that implementation. Callback getters give their handler a fixed default and
 * log an error when the proxy is not initialized, while synchronous getters return defaults
 * without the queue. analyticsLogic is the shared state, and until initialize sets it, queued
 * calls only log or do nothing. The custom and proxy URL accessors skip both the queue and
 * initialization and work directly on API fields.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.lifecycle.ILifecycle
import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class AnalyticsProxy : IAnalyticsProxy {

  /**
   * Stays null until initialize runs, and is read both inside queued blocks and directly by the
   * synchronous getters. Because it is internal, other code in the module can also replace it.
   */
  internal var analyticsLogic: IAnalytics? = null

  /**
   * Only logs and never throws, so callers can write return@runIncoming
   * validateInitialization(...) to log and leave the queued block in one step.
   */
  private fun validateInitialization(method: String) {
    Logger.error("In the $method method an error has occurred: The SDK is not initialized yet!", null)
  }

  override fun adImpression(
    network: String, 
    revenue: Double, 
    placement: String?, 
    unit: String?,
  ) = QueueManager.runIncoming {
    val analytics = this.analyticsLogic ?: return@runIncoming validateInitialization("adImpression")
    // Validation runs before the exclusion check, so rejected input ends here whether or not the
    // event kind is excluded.
    val validAd = ValidatorRules.validateAdImpression(network, revenue, placement, unit)
    validAd ?: return@runIncoming
    // A null second argument applies the exclusion check to the event kind as a whole rather than
    // to one named item.
    if (Validator.isExcluded("adrv", null)) return@runIncoming
    analytics.adImpression(validAd.network, validAd.revenue, validAd.placement, validAd.unit)
  }

  override fun currencyAccrual(
    currencyName: String,
    currencyAmount: Int,
    source: String,
    accrualType: DTDAccrualType,
  ) = QueueManager.runIncoming {
    val analytics = this.analyticsLogic ?: return@runIncoming validateInitialization("currencyAccrual")
    val valid = ValidatorRules.validateCurrencyAccrual(currencyName, currencyAmount, source)
    valid ?: return@runIncoming
    if (Validator.isExcluded("ca", source)) return@runIncoming
    // Only the name and source come from the validated result, and the amount is forwarded as the
    // caller passed it.
    analytics.currencyAccrual(valid.currencyName, currencyAmount, valid.source, accrualType)
  }
    
  override fun currentBalance(
    balances: Map<String, Long>,
  ) = QueueManager.runIncoming {
    val analytics = this.analyticsLogic ?: return@runIncoming validateInitialization("currentBalance")
    val valid = ValidatorRules.validateCurrentBalance(balances)
    // The exclusion check runs even when validation returned null, and the let below then skips
    // forwarding in that case.
    if (Validator.isExcluded("cb", null)) return@runIncoming
    valid?.let { analytics.currentBalance(it) }
  }
    
  override fun customEvent(eventName: String, parameters: Map<String, Any>) = QueueManager.runIncoming {
    val analytics = this.analyticsLogic ?: return@runIncoming validateInitialization("customEvent")
    val valid = ValidatorRules.validateCustomEvent(eventName, parameters)
    valid ?: return@runIncoming
    // Exclusion is keyed by the caller's raw eventName, not by the validated valid.name.
    if (Validator.isExcluded("ce", eventName)) return@runIncoming
    analytics.customEvent(valid.name, valid.params)
  }
  
  override fun finishProgressionEvent(
    eventName: String,
    parameters: DTDFinishProgressionEventParameters,
  ) = QueueManager.runIncoming {
    val analytics = this.analyticsLogic ?: return@runIncoming validateInitialization("finishProgressionEvent")
    val valid = ValidatorRules.validateFinishProgressionEvent(eventName, parameters.clone())
    valid ?: return@runIncoming
    // Start and finish progression events share the "pe" exclusion code, so excluding a name
    // blocks both.
    if (Validator.isExcluded("pe", eventName)) return@runIncoming
    analytics.finishProgressionEvent(valid.eventName, valid.parameters)
  }

  override fun getActiveUserId(): String? {
    return this.analyticsLogic?.getActiveUserId()
  }

  override fun getCountingFlag(): Int {
    // Runs on the caller's thread without queuing, and reports 1 when the proxy is not
    // initialized.
    return this.analyticsLogic?.getCountingFlag() ?: 1
  }

  override fun getCurrentLevel(completionHandler: (level: Int) -> Unit) = QueueManager.runIncoming {
    // The handler is called later from inside the queued block. Without initialization it receives
    // 0 first, and then the error is logged.
    this.analyticsLogic?.let {
      it.getCurrentLevel(completionHandler)
    } ?: run {
      completionHandler.invoke(0)
      validateInitialization("getCurrentLevel")
    }
  }

  override fun getCustomEventParamsCount(): Int {
    // Without initialization this falls back to the eventParamsCount of a fresh default
    // ConfigEntry configuration.
    return this.analyticsLogic?.getCustomEventParamsCount() ?: ConfigEntry.defaultConfiguration().eventParamsCount
  }

  override fun getCustomUrl(value: (String) -> Unit) {
    // Reads the current API.TEST_CUSTOM_URL right away on the caller's thread, so the value set
    // most recently by setCustomUrl is returned even before initialize.
    value.invoke(API.TEST_CUSTOM_URL)
  }

  override fun getDeviceId(completionHandler: (deviceId: String) -> Unit) = QueueManager.runIncoming {
    this.analyticsLogic?.let {
      it.getDeviceId(completionHandler)
    } ?: run {
      completionHandler.invoke("")
      validateInitialization("getDeviceId")
    }
  }

  override fun getObfuscatedAccountId(completionHandler: (obfuscatedAccountId: String) -> Unit) = QueueManager.runIncoming {
      this.analyticsLogic?.let {
          it.getObfuscatedAccountId(completionHandler)
      } ?: run {
          completionHandler.invoke("")
          validateInitialization("getObfuscatedAccountId")
      }
  }

  override fun getProxyUrl(value: (String) -> Unit) {
    value.invoke(API.TEST_PROXY_URL)
  }

  override fun getSDKVersion(completionHandler: (sdkVersion: String) -> Unit) = QueueManager.runIncoming {
    this.analyticsLogic?.let {
      it.getSDKVersion(completionHandler)
    } ?: run {
      completionHandler.invoke("")
      validateInitialization("getSDKVersion")
    }
  }

  override fun getTrackingAvailability(completionHandler: (Boolean) -> Unit) = QueueManager.runIncoming {
    this.analyticsLogic?.let {
      it.getTrackingAvailability(completionHandler)
    } ?: run {
      // The fallback reports tracking as available (true), unlike the empty-string fallbacks of
      // the other getters.
      completionHandler.invoke(true)
      validateInitialization("getTrackingAvailability")
    }
  }

  override fun getUserId(completionHandler: (String) -> Unit) = QueueManager.runIncoming {
    this.analyticsLogic?.let {
      it.getUserId(completionHandler)
    } ?: run {
      completionHandler.invoke("")
      validateInitialization("getUserId")
    }
  }

  override fun getUsersData(): Map<String, Int> {
    return this.analyticsLogic?.getUsersData() ?: mapOf()
  }

  override fun initialize(analyticsLogic: IAnalytics, lifecycleRepository: ILifecycleRepository) {
    // The field is assigned directly, not through the queue, and only after this call are
    // lifecycle events turned into queued actions.
    this.analyticsLogic = analyticsLogic
    lifecycleRepository.addLifeCycleListener(lifecycleListener)
  }

  override fun levelUp(level: Int, balances: Map<String, Long>) = QueueManager.runIncoming {
    val analytics = this.analyticsLogic ?: return@runIncoming validateInitialization("levelUp")
    // toMap gives the validator its own copy of the entries, so later changes to the caller's map
    // do not affect it.
    val valid = ValidatorRules.validateLevelUp(level, balances.toMap())
    if (Validator.isExcluded("lu", null)) return@runIncoming
    // The validated balances are forwarded together with the raw level argument.
    valid?.let { analytics.levelUp(level, it) }
  }

  override fun referrer(utmData: Map<DTDReferralProperty, String>) = QueueManager.runIncoming {
    val analytics = this.analyticsLogic ?: return@runIncoming validateInitialization("referrer")
    val valid = ValidatorRules.validateReferrer(utmData)
    valid ?: return@runIncoming
    if (Validator.isExcluded("rf", null)) return@runIncoming
    analytics.referrer(valid)
  }

  override fun replaceUserId(fromUserId: String, toUserId: String) = QueueManager.runIncoming {
    this.analyticsLogic?.let {
      // This path has no exclusion check. A null validation result is reported as a cancelled call
      // instead of being dropped silently.
      val valid = ValidatorRules.validateReplaceUserId("replaceUserId", fromUserId, toUserId)
      if (valid != null) {
        it.replaceUserId(valid.fromUserId, valid.toUserId)
      } else {
        ValidatorRules.notifyThatMethodExecutionWasCanceled("replaceUserId")
      }
    } ?: validateInitialization("replaceUserId")
  }

  override fun sendBufferedEvents() = QueueManager.runIncoming {
    this.analyticsLogic?.let {
      it.sendBufferedEvents()
    } ?: validateInitialization("sendBufferedEvents")
  }

  override fun setCurrentLevel(currentLevel: Int) = QueueManager.runIncoming {
    this.analyticsLogic?.let { logic ->
      if (Validator.inInterval(
          "SetCurrentLevel", "The level argument value", currentLevel, 1, Int.MAX_VALUE - 1)
      ) { logic.setCurrentLevel(currentLevel) }
      else {
        ValidatorRules.notifyThatMethodExecutionWasCanceled("SetCurrentLevel")
      }
    } ?: validateInitialization("setCurrentLevel")
  }

  override fun setCustomUrl(value: String) {
    // Writes the API field immediately without queuing, so it takes effect even before initialize.
    API.TEST_CUSTOM_URL = value
  }

  override fun setProxyUrl(value: String) {
    API.TEST_PROXY_URL = value
  }

  override fun setTrackingAvailability(value: Boolean) = QueueManager.runIncoming {
    this.analyticsLogic?.let {
      it.setTrackingAvailability(value)
    } ?: validateInitialization("setTrackingAvailability")
  }

  override fun setUserId(newUserId: String) = QueueManager.runIncoming {
    this.analyticsLogic?.let { logic ->
      val validUserId = ValidatorRules.validateUserId("SetUserId", newUserId)
      if (validUserId != null) {
        logic.setUserId(validUserId)
      } else {
        ValidatorRules.notifyThatMethodExecutionWasCanceled("SetUserId")
      }
    } ?: validateInitialization("SetUserId")
  }

  override fun socialNetworkConnect(socialNetwork: String) = QueueManager.runIncoming {
    val analytics = this.analyticsLogic ?: return@runIncoming validateInitialization("socialNetworkConnect")
    val valid = ValidatorRules.validateSocialNetworkConnect(socialNetwork)
    valid ?: return@runIncoming
    // Exclusion here is keyed by the validated network name, unlike customEvent, which uses the
    // raw name.
    if (Validator.isExcluded("sc", valid)) return@runIncoming
    analytics.socialNetworkConnect(valid)
  }

  override fun socialNetworkPost(socialNetwork: String, reason: String) = QueueManager.runIncoming {
    val analytics = this.analyticsLogic ?: return@runIncoming validateInitialization("socialNetworkPost")
    val valid = ValidatorRules.validateSocialNetworkPost(socialNetwork, reason)
    valid ?: return@runIncoming
    if (Validator.isExcluded("sp", valid)) return@runIncoming
    analytics.socialNetworkPost(valid.name, valid.reason)
  }

  override fun startActivity() = QueueManager.runIncoming {
    // Start and stop do nothing when uninitialized, and unlike the other calls they log no error.
    this.analyticsLogic?.startActivity()
  }

  override fun startProgressionEvent(
    eventName: String,
    parameters: DTDStartProgressionEventParameters,
  ) = QueueManager.runIncoming {
    val analytics = this.analyticsLogic ?: return@runIncoming validateInitialization("startProgressionEvent")
    val valid = ValidatorRules.validateStartProgressionEvent(eventName, parameters.clone())
    valid ?: return@runIncoming
    if (Validator.isExcluded("pe", eventName)) return@runIncoming
    // The caller's eventName is forwarded together with the validated parameters object.
    analytics.startProgressionEvent(eventName, valid)
  }

  override fun stopActivity() = QueueManager.runIncoming {
    this.analyticsLogic?.stopActivity()
  }

  override fun tutorial(step: Int) = QueueManager.runIncoming {
    val analytics = this.analyticsLogic ?: return@runIncoming validateInitialization("tutorial")
    val valid = ValidatorRules.validateTutorial(step)
    // The exclusion check and forwarding happen only for a non-null validated step, and both use
    // that step.
    valid?.let {
      if (Validator.isExcluded("tr", it)) return@runIncoming
      analytics.tutorial(it)
    }
  }

  override fun virtualCurrencyPayment(
    purchaseId: String, 
    purchaseType: String, 
    purchaseAmount: Int, 
    resources: Map<String, Int>,
  ) = QueueManager.runIncoming {
    val analytics = this.analyticsLogic ?: return@runIncoming validateInitialization("virtualCurrencyPayment")
    val valid = 
      ValidatorRules.validateVirtualCurrencyPayment(purchaseId, purchaseType, purchaseAmount, resources.toMap())
    valid ?: return@runIncoming
    // Exclusion is keyed by the raw purchaseId before the validated values are used.
    if (Validator.isExcluded("vp", purchaseId)) return@runIncoming
    with(valid) {
      // Inside with, this.purchaseId and this.purchaseType come from the validated result.
      // Unqualified purchaseAmount resolves to the function parameter, because parameters shadow
      // receiver members, and boundedResources comes from the result.
      analytics.virtualCurrencyPayment(this.purchaseId, this.purchaseType, purchaseAmount, boundedResources)
    }
  }

  /**
   * This property is initialized when the proxy is constructed, so initialize can register it even
   * though it is declared below. Each callback queues an action that holds this proxy rather than
   * acting right away.
   */
  private val lifecycleListener = object : ILifecycle {
    override fun onEnterBackground() {
      QueueManager.runIncoming(EnterBackgroundAction(this@AnalyticsProxy))
    }

    override fun onEnterForeground() {
      QueueManager.runIncoming(EnterForegroundAction(this@AnalyticsProxy))
    }
  }
}
