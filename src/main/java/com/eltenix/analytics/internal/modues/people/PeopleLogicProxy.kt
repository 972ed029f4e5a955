/*
 * Handles user-profile (people) operations. Each call is queued on QueueManager's incoming queue
 * and checked for an initialized logic instance. It is then validated before being forwarded. A
 * key that matches a reserved name, ignoring case, is replaced by that name's canonical spelling.
 * Input is checked with PeopleValidatorRules and dropped if Validator excludes its key for "pl".
 * Invalid or excluded writes are skipped silently, while getValue answers such cases with null.
 */
package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.PeopleValidatorRules
import com.eltenix.analytics.internal.validator.PeopleValidatorRules.ValidPeopleParameter
import com.eltenix.analytics.internal.validator.Validator

internal class PeopleLogicProxy: IPeopleLogicProxy {

    private var peopleLogic: IPeopleLogic? = null

    /**
     * Returns null when the reserved-value type check fails, validateSet rejects the pair, or the
     * prepared key is excluded. Example: key "Tester" becomes "tester", its value type is checked
     * against the reserved rules, then validateSet runs on "tester".
     */
    private fun validateChanges(key: String, peopleParameter: PeopleParameter, methodName: String): ValidPeopleParameter? {
        var preparedKey = key
        val reservedKey = PeopleReservedKeys.contains(preparedKey)
        var validPeopleParameter: ValidPeopleParameter?

        if (reservedKey != null) {
            preparedKey = reservedKey.value

            if (!PeopleValidatorRules.validateReservedValueType(reservedKey, peopleParameter)) {
                return null
            }
        }

        validPeopleParameter = PeopleValidatorRules.validateSet(methodName, preparedKey, peopleParameter)
        // Exclusion is tested on the canonical key, so excluding "tester" also covers input
        // "TESTER".
        if (Validator.isExcluded("pl", preparedKey)) {
            return null
        }
        return validPeopleParameter
    }

    /**
     * Logs the error and returns false when initialize has not been called by the time the queued
     * block runs.
     */
    private fun validateInitialization(method: String): Boolean {
        peopleLogic?.let{
            return true
        }

        Logger.error("In the $method method an error has occurred: The SDK is not initialized yet!")
        return false
    }

    override fun setReservedValue(methodName: String, key: String, value: PeopleParameter) {
        QueueManager.runIncoming {

            if(!validateInitialization(methodName)) {
                return@runIncoming
            }

            // Unlike setValue, the key is not mapped to a reserved name and no reserved type check
            // runs; the key returned by validateSet is used as is.
            val validPeopleParameter = PeopleValidatorRules.validateSet(methodName, key, value)
                ?: return@runIncoming

            if (Validator.isExcluded("pl", validPeopleParameter.key)) {
                return@runIncoming
            }

            peopleLogic?.setValue(
                key = validPeopleParameter.key,
                peopleParameter = validPeopleParameter.peopleParameter
            )
        }
    }

    override fun setValue(methodName: String, key: String, value: PeopleParameter) {
        QueueManager.runIncoming {

            if(!validateInitialization(methodName)) {
                return@runIncoming
            }

            val validPeopleParameter = validateChanges(key, value, methodName)
                ?: return@runIncoming

            peopleLogic?.setValue(
                key = validPeopleParameter.key,
                peopleParameter = validPeopleParameter.peopleParameter
            )
        }
    }

    override fun increment(methodName: String, key: String, value: PeopleParameter) {
        QueueManager.runIncoming {

            if(!validateInitialization(methodName)) {
                return@runIncoming
            }

            val validPeopleParameter = validateChanges(key, value, methodName)
                ?: return@runIncoming

            peopleLogic?.increment(
                key = validPeopleParameter.key,
                peopleParameter = validPeopleParameter.peopleParameter
            )
        }
    }

    override fun unset(methodName: String, properties: List<String>) {
        QueueManager.runIncoming {

            if(!validateInitialization(methodName)) {
                return@runIncoming
            }

            var preparedKeys: List<String> = listOf()

            // Each reserved key is mapped to its canonical spelling before validation and
            // exclusion filtering, e.g. ["Cheater", "age"] becomes ["cheater", "age"].
            properties.forEach {
                val reservedKey = PeopleReservedKeys.contains(it)
                if (reservedKey != null) {
                    preparedKeys += reservedKey.value
                } else {
                    preparedKeys += it
                }
            }

            preparedKeys = PeopleValidatorRules.validateUnset(methodName, preparedKeys).filter {
                !Validator.isExcluded("pl", it)
            }

            // Skips the call when no key survives validation, so an empty list never reaches the
            // logic.
            if (preparedKeys.isNotEmpty()) {
                peopleLogic?.unset(preparedKeys)
            }
        }
    }

    override fun clearUser(methodName: String) {
        QueueManager.runIncoming {

            if(!validateInitialization(methodName)) {
                return@runIncoming
            }

            peopleLogic?.clearUser()
        }
    }

    override fun getValue(
        methodName: String,
        key: String,
        completionHandler: (PeopleParameter?) -> Unit
    ) {

        QueueManager.runIncoming {

            if(!validateInitialization(methodName)) {
                // The handler still gets a null answer, so the caller hears back when the SDK is
                // not ready or the key is invalid.
                completionHandler(null)
                return@runIncoming
            }

            var preparedKey = PeopleValidatorRules.validateKey(methodName, key)

            if(preparedKey == null) {
                completionHandler(null)
                return@runIncoming
            }

            // A reserved key is read under its canonical spelling, the same spelling that setValue
            // writes.
            PeopleReservedKeys.contains(preparedKey)?.also {
                preparedKey = it.value
            }

            preparedKey?.also {
                peopleLogic?.getValue(
                    key = it,
                    completionHandler = completionHandler
                )
            }
        }
    }

    override fun initialize(peopleLogic: IPeopleLogic) {
        this.peopleLogic = peopleLogic
    }
}
