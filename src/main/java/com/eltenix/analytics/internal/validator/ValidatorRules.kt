/*
 * Validates the arguments of the SDK's public analytics calls before an event is built from them.
 * Required strings are checked with notNullOrEmpty and numeric ranges with inInterval or the
 * private positive helper. Name maps are bounded with names. The surviving strings are trimmed and
 * cut and returned in one of the data classes below, or as a plain value. Several rules combine
 * checks as "check && valid" so that every failing argument is logged in a single call before null
 * is returned. The progression rules write the cleaned values back into the parameters object they
 * were given.
 */
package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.validator.Validator.MAX_NAME_LENGTH
import com.eltenix.analytics.internal.validator.Validator.MAX_STRING_LENGTH
import com.eltenix.analytics.internal.validator.Validator.cut
import com.eltenix.analytics.internal.validator.Validator.inInterval
import com.eltenix.analytics.internal.validator.Validator.names
import com.eltenix.analytics.internal.validator.Validator.notNullOrEmpty
import org.json.JSONException
import org.json.JSONObject

/**
 * Checks of the public calls' arguments. Each rule returns the arguments as they are to be sent
 * (names trimmed and cut, maps bounded), or null when it rejects them, after logging why.
 */
internal object ValidatorRules {

    /**
     * Holds only the cut name and source. The amount is range-checked but not carried here.
     */
    data class CurrencyAccrualData(val currencyName: String, val source: String)

    /**
     * The name is cut to MAX_NAME_LENGTH. The map holds the parameters that passed the type check,
     * in the input's iteration order.
     */
    data class CustomEventData(val name: String, val params: Map<String, Any>)

    /**
     * Carries the very parameters instance that was passed in, after its source, spent and earned
     * were replaced.
     */
    data class FinishProgressionData(val eventName: String, val parameters: DTDFinishProgressionEventParameters)

    /**
     * Both ids are passed through as given, neither trimmed nor cut.
     */
    data class ReplaceUserIdData(val fromUserId: String, val toUserId: String)

    /**
     * Resource names are cut by names, and each amount kept here is at least 1.
     */
    data class VirtualCurrencyPaymentData(
        val purchaseId: String,
        val purchaseType: String,
        val boundedResources: Map<String, Int>
    )

    /**
     * The price is passed through unchanged; only the strings are trimmed and cut.
     */
    data class PaymentData(val orderId: String, val price: Double, val productId: String, val currencyCode: String)

    /**
     * A blank network or a non-positive revenue returns null at the first failure, so at most one
     * of those errors is logged. Placement and unit are optional: a null or blank one becomes null
     * rather than an error.
     */
    fun validateAdImpression(network: String, revenue: Double, placement: String?, unit: String?): ValidateAdImpressionData? {
        val method = "AdImpression"
        if (!notNullOrEmpty(method, "The network argument value", network)) return null
        if (!positive(method, "The revenue argument value", revenue)) return null
        return ValidateAdImpressionData(
            network = cut(method, "The network argument value", network, MAX_NAME_LENGTH),
            revenue = revenue,
            placement = placement?.takeIf { it.isNotBlank() }?.let { cut(method, "The placement argument value", it, MAX_NAME_LENGTH) },
            unit = unit?.takeIf { it.isNotBlank() }?.let { cut(method, "The unit argument value", it, MAX_NAME_LENGTH) }
        )
    }

    fun validateCurrencyAccrual(currencyName: String, currencyAmount: Int, source: String): CurrencyAccrualData? {
        val method = "CurrencyAccrual"
        var valid = notNullOrEmpty(method, "The currencyName argument value", currencyName)
        // The new check comes before && so that it always runs and logs, even when an earlier
        // check failed. With the operands swapped, && would short-circuit and hide the later
        // errors. An amount of 0 or any negative number fails here.
        valid = inInterval(method, "The currencyAmount argument value", currencyAmount, 1, Int.MAX_VALUE) && valid
        valid = notNullOrEmpty(method, "The source argument value", source) && valid
        if (!valid) return null
        return CurrencyAccrualData(
            currencyName = cut(method, "The currencyName argument value", currencyName, MAX_NAME_LENGTH),
            source = cut(method, "The source argument value", source, MAX_NAME_LENGTH)
        )
    }

    /**
     * An empty map, or one whose names are all blank, leaves no valid currency and returns null.
     * More than MAX_COLLECTION_SIZE entries are trimmed down by names rather than rejected.
     */
    fun validateCurrentBalance(balances: Map<String, Long>): Map<String, Long>? {
        val method = "CurrentBalance"
        val result = names(method, "The balance argument value", balances)
        if (result.isEmpty()) {
            Logger.error("In the $method method: the balance argument value has no valid currency")
            return null
        }
        return result
    }

    /**
     * Parameter values may be strings (cut to [MAX_STRING_LENGTH]), finite numbers or booleans;
     * at most the configured number of parameters is kept.
     */
    fun validateCustomEvent(eventName: String, parameters: Map<String, Any>): CustomEventData? {
        val method = "CustomEvent"
        if (!notNullOrEmpty(method, "The eventName argument value", eventName)) return null
        val params = linkedMapOf<String, Any>()
        // The cap is read from Validator.config on every call, so it follows the settings that
        // were last applied. Entries beyond the cap are dropped by names before any value is
        // checked.
        for ((key, value) in names(method, "The parameters argument value", parameters, Validator.config.eventParamsCount)) {
            when {
                value is String -> params[key] = cut(method, "The parameter [$key] value", value, MAX_STRING_LENGTH)
                value is Boolean -> params[key] = value
                // Any Number subtype counts, judged by its Double value: 3 and 2.5f pass, while
                // NaN and infinite values get the warning. Values of other types, such as lists or
                // maps, also fall through to the warning.
                value is Number && value.toDouble().isFinite() -> params[key] = value
                else -> Logger.warning("In the $method method: the parameter [$key] value [$value] is not a string, finite number or boolean and is dropped")
            }
        }
        // An event whose parameters were all dropped is still accepted, with an empty map.
        return CustomEventData(cut(method, "The eventName argument value", eventName, MAX_NAME_LENGTH), params)
    }

    fun validateFinishProgressionEvent(
        eventName: String,
        parameters: DTDFinishProgressionEventParameters
    ): FinishProgressionData? {
        val method = "FinishProgressionEvent"
        if (!notNullOrEmpty(method, "The eventName argument value", eventName)) return null
        // Mutates the caller's object: source, spent and earned are replaced in place. The
        // returned data and the argument therefore share one cleaned instance.
        parameters.source = parameters.source?.let { cut(method, "The source argument value", it, MAX_NAME_LENGTH) }
        // Unlike validateCurrentBalance, a spent or earned map that ends up empty is kept as an
        // empty map instead of rejecting the call.
        parameters.spent = parameters.spent?.let { names(method, "The spent argument value", it) }
        parameters.earned = parameters.earned?.let { names(method, "The earned argument value", it) }
        return FinishProgressionData(cut(method, "The eventName argument value", eventName, MAX_NAME_LENGTH), parameters)
    }

    fun validateStartProgressionEvent(
        eventName: String,
        parameters: DTDStartProgressionEventParameters
    ): DTDStartProgressionEventParameters? {
        val method = "StartProgressionEvent"
        // The event name is only checked for blankness. The result is the parameters object
        // itself, with its source trimmed and cut.
        if (!notNullOrEmpty(method, "The eventName argument value", eventName)) return null
        parameters.source = parameters.source?.let { cut(method, "The source argument value", it, MAX_NAME_LENGTH) }
        return parameters
    }

    fun validateLevelUp(level: Int, balances: Map<String, Long>): Map<String, Long>? {
        val method = "LevelUp"
        // The level must lie in 1..Int.MAX_VALUE - 1. The balances are then bounded by names and,
        // unlike in validateCurrentBalance, may end up empty.
        if (!inInterval(method, "The level argument value", level, 1, Int.MAX_VALUE - 1)) return null
        return names(method, "The balance argument value", balances)
    }

    /**
     * Blank values are dropped; nothing left rejects the call.
     */
    fun validateReferrer(utmData: Map<DTDReferralProperty, String>): Map<DTDReferralProperty, String>? {
        val method = "Referrer"
        // Filtering comes before cutting, so a value of only spaces is dropped rather than kept as
        // an empty string. The keys stay as they are.
        val result = utmData
            .filterValues { it.isNotBlank() }
            .mapValues { (key, value) -> cut(method, "The $key value", value, MAX_STRING_LENGTH) }
        if (result.isEmpty()) {
            Logger.error("In the $method method: the utmData argument value has no values")
            return null
        }
        return result
    }

    /**
     * Takes method from the caller so that its errors name the public call that used it. All four
     * checks run: a blank id and an id over MAX_STRING_LENGTH characters are both reported. Valid
     * ids are returned untrimmed.
     */
    fun validateReplaceUserId(method: String, fromUserId: String, toUserId: String): ReplaceUserIdData? {
        var valid = notNullOrEmpty(method, "The fromUserId argument value", fromUserId)
        valid = notNullOrEmpty(method, "The toUserId argument value", toUserId) && valid
        valid = userIdLength(method, "The fromUserId argument value", fromUserId) && valid
        valid = userIdLength(method, "The toUserId argument value", toUserId) && valid
        return if (valid) ReplaceUserIdData(fromUserId = fromUserId, toUserId = toUserId) else null
    }

    /**
     * An empty id is valid: it switches back to the default user.
     */
    fun validateUserId(method: String, userId: String): String? =
        if (userIdLength(method, "The userId argument value", userId)) userId else null

    /**
     * Returns the network name trimmed and cut to MAX_NAME_LENGTH, or null when it is blank.
     */
    fun validateSocialNetworkConnect(socialNetwork: String): String? {
        val method = "SocialNetworkConnect"
        if (!notNullOrEmpty(method, "The socialNetwork argument value", socialNetwork)) return null
        return cut(method, "The socialNetwork argument value", socialNetwork, MAX_NAME_LENGTH)
    }

    /**
     * The two strings are cut to different limits: the reason to MAX_STRING_LENGTH and the network
     * name to MAX_NAME_LENGTH.
     */
    fun validateSocialNetworkPost(socialNetwork: String, reason: String): SocialNetworkPostData? {
        val method = "SocialNetworkPost"
        var valid = notNullOrEmpty(method, "The socialNetwork argument value", socialNetwork)
        valid = notNullOrEmpty(method, "The reason argument value", reason) && valid
        if (!valid) return null
        return SocialNetworkPostData(
            name = cut(method, "The socialNetwork argument value", socialNetwork, MAX_NAME_LENGTH),
            reason = cut(method, "The reason argument value", reason, MAX_STRING_LENGTH)
        )
    }

    /**
     * Any step from 1 upward passes unchanged; 0 and negative steps return null.
     */
    fun validateTutorial(step: Int): Int? =
        if (inInterval("Tutorial", "The step argument value", step, 1, Int.MAX_VALUE)) step else null

    /**
     * Resource amounts must be positive, and at least one resource must remain.
     */
    fun validateVirtualCurrencyPayment(
        purchaseId: String,
        purchaseType: String,
        purchaseAmount: Int,
        resources: Map<String, Int>
    ): VirtualCurrencyPaymentData? {
        val method = "VirtualCurrencyPayment"
        var valid = notNullOrEmpty(method, "The purchaseId argument value", purchaseId)
        valid = notNullOrEmpty(method, "The purchaseType argument value", purchaseType) && valid
        valid = inInterval(method, "The purchaseAmount argument value", purchaseAmount, 1, Int.MAX_VALUE) && valid
        // Resources are first bounded by names, then each one with an amount below 1 is dropped
        // with its own error. For example, {"gold": 5, "gems": 0} keeps only gold.
        val boundedResources = names(method, "The resources argument value", resources)
            .filter { (name, amount) -> inInterval(method, "The amount of [$name]", amount, 1, Int.MAX_VALUE) }
        // Marks the call invalid instead of returning at once, so the single check below rejects
        // every kind of failure.
        if (boundedResources.isEmpty()) {
            Logger.error("In the $method method: the resources argument value has no valid resource")
            valid = false
        }
        if (!valid) return null
        // The purchase id is cut to MAX_STRING_LENGTH and the type to MAX_NAME_LENGTH. The
        // purchase amount is only range-checked and is not returned.
        return VirtualCurrencyPaymentData(
            purchaseId = cut(method, "The purchaseId argument value", purchaseId, MAX_STRING_LENGTH),
            purchaseType = cut(method, "The purchaseType argument value", purchaseType, MAX_NAME_LENGTH),
            boundedResources = boundedResources
        )
    }

    /**
     * The price must be finite and above zero. The currency code is only checked for blankness, so
     * any non-blank text passes and is cut to MAX_NAME_LENGTH.
     */
    fun validatePayment(method: String, orderId: String, price: Double, productId: String, currencyCode: String): PaymentData? {
        var valid = notNullOrEmpty(method, "The orderId argument value", orderId)
        valid = positive(method, "The price argument value", price) && valid
        valid = notNullOrEmpty(method, "The productId argument value", productId) && valid
        valid = notNullOrEmpty(method, "The currencyCode argument value", currencyCode) && valid
        if (!valid) return null
        return PaymentData(
            orderId = cut(method, "The orderId argument value", orderId, MAX_STRING_LENGTH),
            price = price,
            productId = cut(method, "The productId argument value", productId, MAX_STRING_LENGTH),
            currencyCode = cut(method, "The currencyCode argument value", currencyCode, MAX_NAME_LENGTH)
        )
    }

    /**
     * Each purchase must be a JSON object; the others are dropped. Nothing left rejects the call.
     */
    fun validateSubscriptionHistory(purchaseList: List<String>): List<JSONObject>? {
        val method = "SubscriptionHistory"
        // Each string is parsed on its own, and a JSONException drops only that entry: ["{}", "x"]
        // yields one object.
        val purchases = purchaseList.mapNotNull {
            try {
                JSONObject(it)
            } catch (e: JSONException) {
                Logger.warning("In the $method method: the purchase [$it] is not a JSON object and is dropped")
                null
            }
        }
        if (purchases.isEmpty()) {
            Logger.error("In the $method method: the purchaseList argument value has no valid purchase")
            return null
        }
        return purchases
    }

    /**
     * Only logs a warning; it changes no state.
     */
    fun notifyThatMethodExecutionWasCanceled(method: String) {
        Logger.warning("The $method method execution was canceled")
    }

    /**
     * isFinite excludes NaN and both infinities, and value > 0 excludes zero and negatives, so
     * only a finite positive number passes.
     */
    private fun positive(method: String, argName: String, value: Double): Boolean {
        if (value.isFinite() && value > 0) return true
        Logger.error("In the $method method: $argName [$value] must be a positive number")
        return false
    }

    /**
     * Compares the String length in chars. An id of exactly MAX_STRING_LENGTH chars passes, and so
     * does an empty id.
     */
    private fun userIdLength(method: String, argName: String, userId: String): Boolean {
        if (userId.length <= MAX_STRING_LENGTH) return true
        Logger.error("In the $method method: $argName is longer than $MAX_STRING_LENGTH characters")
        return false
    }
}
