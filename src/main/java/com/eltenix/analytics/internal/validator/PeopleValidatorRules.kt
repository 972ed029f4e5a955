/*
 * Validates user card updates before they are stored or sent. validateSet and validateUnset pass
 * each key through validateKey, which rejects a blank key through Validator.notNullOrEmpty and
 * trims and cuts the rest through Validator.cut. validateSet then bounds the value by its type. A
 * rejection comes back as null, or as a missing entry in validateUnset's list, after the reason
 * has been logged. validateReservedValueType is a separate check that looks only at the value's
 * type.
 */
package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.modues.people.PeopleReservedKeys
import com.eltenix.analytics.internal.validator.Validator.MAX_COLLECTION_SIZE
import com.eltenix.analytics.internal.validator.Validator.MAX_NAME_LENGTH
import com.eltenix.analytics.internal.validator.Validator.MAX_STRING_LENGTH
import com.eltenix.analytics.internal.validator.Validator.cut

/**
 * Checks of the user card's keys and values; each rejection is logged.
 */
internal object PeopleValidatorRules {

    /**
     * Pairs the trimmed and cut key with the value as it is to be stored. For strings and lists
     * the value is a new instance built from the argument.
     */
    data class ValidPeopleParameter(val key: String, val peopleParameter: PeopleParameter)

    /**
     * The reserved keys (cheater, tester) take only a boolean.
     */
    fun validateReservedValueType(reservedKey: PeopleReservedKeys, peopleParameter: PeopleParameter): Boolean {
        if (peopleParameter is PeopleParameter.BooleanValue) return true
        Logger.error("The [${reservedKey.value}] key takes only a boolean value, not [${peopleParameter.getValue()}]")
        return false
    }

    /**
     * A key must not be blank; it is trimmed and cut to [MAX_NAME_LENGTH].
     */
    fun validateKey(method: String, key: String): String? {
        if (!Validator.notNullOrEmpty(method, "The key argument value", key)) return null
        return cut(method, "The key argument value", key, MAX_NAME_LENGTH)
    }

    /**
     * Strings are cut to [MAX_STRING_LENGTH], lists to [MAX_COLLECTION_SIZE] items, and a decimal
     * must be finite.
     */
    fun validateSet(method: String, key: String, peopleParameter: PeopleParameter): ValidPeopleParameter? {
        // The key is checked first, so an invalid key returns null before the value is inspected
        // or logged.
        val validKey = validateKey(method, key) ?: return null
        val value = when (peopleParameter) {
            is PeopleParameter.StringValue ->
                PeopleParameter.StringValue(cut(method, "The [$validKey] value", peopleParameter.string, MAX_STRING_LENGTH))
            is PeopleParameter.DoubleValue -> {
                // NaN and both infinities are rejected: 1.0 / 0.0 returns null after an error is
                // logged, while 2.5 passes through unchanged.
                if (!peopleParameter.double.isFinite()) {
                    Logger.error("In the $method method: the [$validKey] value [${peopleParameter.double}] is not a finite number")
                    return null
                }
                peopleParameter
            }
            is PeopleParameter.ListValue -> {
                // Only the items beyond MAX_COLLECTION_SIZE are dropped, so a list of 150 keeps
                // its first 100. Each kept item is then trimmed and cut to MAX_STRING_LENGTH, and
                // a blank item stays as an empty string.
                if (peopleParameter.list.size > MAX_COLLECTION_SIZE)
                    Logger.warning("In the $method method: the [$validKey] list has more than $MAX_COLLECTION_SIZE items, the rest is dropped")
                PeopleParameter.ListValue(peopleParameter.list.take(MAX_COLLECTION_SIZE).map {
                    cut(method, "An item of the [$validKey] list", it, MAX_STRING_LENGTH)
                })
            }
            else -> peopleParameter
        }
        return ValidPeopleParameter(validKey, value)
    }

    /**
     * Invalid keys are dropped.
     */
    fun validateUnset(method: String, keys: List<String>): List<String> = keys.mapNotNull { validateKey(method, it) }
}
