/*
 * Declares the analytics operations that AnalyticsProxy forwards: event calls such as ad
 * impressions, currency, progression, social and tutorial events, plus reads and writes of the
 * user id, level and tracking state. Most reads hand their value to a completion handler.
 * getActiveUserId, getCountingFlag, getCustomEventParamsCount and getUsersData return their value
 * directly.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters

/**
 * The analytics API that AnalyticsProxy forwards to its logic.
 */
internal interface IAnalytics {
    /**
     * placement and unit may be null; network and revenue are always required.
     */
    fun adImpression(network: String, revenue: Double, placement: String?, unit: String?)
    fun currencyAccrual(currencyName: String, currencyAmount: Int, source: String, accrualType: DTDAccrualType)
    fun currentBalance(balances: Map<String, Long>)
    fun customEvent(eventName: String, parameters: Map<String, Any>)
    fun finishProgressionEvent(eventName: String, parameters: DTDFinishProgressionEventParameters)
    fun getActiveUserId(): String?
    fun getCountingFlag(): Int
    fun getCurrentLevel(completionHandler: (Int) -> Unit)
    fun getCustomEventParamsCount(): Int
    fun getDeviceId(completionHandler: (String) -> Unit)
    fun getObfuscatedAccountId(completionHandler: (String) -> Unit)
    fun getSDKVersion(completionHandler: (String) -> Unit)
    fun getTrackingAvailability(completionHandler: (Boolean) -> Unit)
    fun getUserId(completionHandler: (String) -> Unit)
    fun getUsersData(): Map<String, Int>
    /**
     * Takes the new level together with the same String-to-Long balance map that currentBalance
     * takes.
     */
    fun levelUp(level: Int, balances: Map<String, Long>)
    fun referrer(utmData: Map<DTDReferralProperty, String>)
    /**
     * The old id comes first and the new id second.
     */
    fun replaceUserId(fromUserId: String, toUserId: String)
    fun sendBufferedEvents()
    fun setCurrentLevel(currentLevel: Int)
    fun setTrackingAvailability(value: Boolean)
    fun setUserId(newUserId: String)
    fun socialNetworkConnect(socialNetwork: String)
    fun socialNetworkPost(socialNetwork: String, reason: String)
    fun startActivity()
    fun startProgressionEvent(eventName: String, parameters: DTDStartProgressionEventParameters)
    fun stopActivity()
    fun tutorial(step: Int)
    /**
     * resources maps names to Int amounts, unlike the Long balances of levelUp and currentBalance.
     */
    fun virtualCurrencyPayment(purchaseId: String, purchaseType: String, purchaseAmount: Int, resources: Map<String, Int>)
}
