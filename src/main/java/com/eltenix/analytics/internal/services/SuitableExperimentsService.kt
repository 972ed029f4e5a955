package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsConditions
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment
import com.eltenix.analytics.internal.domain.events.abTests.AudienceLocalData
import com.eltenix.analytics.internal.domain.events.people.People
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.storage.sqlite.SQLiteStorage
import org.json.JSONArray
import org.json.JSONObject

/**
 * An experiment's conditions are a JSON object of fields, each holding operators
 * (AbTestsConditions values) with their operands, all of which must hold, e.g.
 * {"level": {">=": 5, "<": 10}, "country": {"IN": ["US"]}, "people": {"vip": {"boolean": true}},
 * "event": {"==": "lu"}}. Fields: level, country, language, screenInches (AudienceLocalData), the
 * UserData fields (created, isNewUser, firstVersion, payingCapacity, paymentsCount, paymentsSum,
 * sbsPaymentsCount, sbsPaymentsSum, sbsStatus, channel, campaign), "people" (the card's parameters
 * by name) and "event" (the code of the event searched with). A field without a value, an unknown
 * field or operator never holds.
 *
 * The audience match of each experiment is kept as a check mark until the marks are removed;
 * processed experiments are skipped until clearTemporaryProcessedExperiments, refused ones for
 * good.
 */
internal class SuitableExperimentsService(
    private val storage: SQLiteStorage,
    private val userService: UserService
) : ISuitableExperimentsService {
    private var suitableExperiments = listOf<Long>()
    private val processedExperiments = mutableSetOf<Long>()
    private val checkMarks = mutableMapOf<Long, Boolean>()
    private var audience: Map<String, Any?>? = null
    private var people: Map<String, Any?> = mapOf()
    private var backendUserData: UserData? = null

    override fun getSuitableExperiments(): List<Long> = suitableExperiments

    override fun setSuitableExperiments(suitableExperiments: List<Long>?) {
        this.suitableExperiments = suitableExperiments ?: listOf()
    }

    override fun hasLocalExperiments(): Boolean = availableExperiments().isNotEmpty()

    override fun searchSuitableExperiments(event: EventObject?): List<Long> {
        // Until an audience state is set, no experiment is suitable.
        val audience = audience ?: return listOf()
        // Conditions that are not valid JSON are read as none, which every audience matches.
        return availableExperiments().filter { experiment ->
            val conditions = runCatching { JSONObject(experiment.conditions) }.getOrElse { JSONObject() }
            val eventCondition = conditions.optJSONObject(EVENT)
            // The audience match is computed once per experiment and kept as a check mark. The
            // event condition depends on the event, so it is checked on every search. A null event
            // fails any non-empty event condition.
            checkMarks.getOrPut(experiment.experimentId) { matchesAudience(conditions, audience) } &&
                    (eventCondition == null || holds(eventCondition, event?.code))
        }.map { it.experimentId }
    }

    /** Processed experiments are no longer waiting for an offer either. */
    override fun markAsProcessed(experiments: List<Long>) {
        processedExperiments.addAll(experiments)
        // Processed ids are also dropped from the suitable list.
        suitableExperiments = suitableExperiments - experiments.toSet()
    }

    override fun clearTemporaryProcessedExperiments() {
        processedExperiments.clear()
    }

    /** A null backendUserData keeps the user data known before. */
    override fun updateActiveAudienceState(localData: AudienceLocalData, people: People, backendUserData: UserData?) {
        backendUserData?.let { this.backendUserData = it }
        val userData = this.backendUserData
        audience = mapOf(
            "level" to localData.level, "country" to localData.country, "language" to localData.language,
            "screenInches" to localData.screenInches,
            "created" to userData?.created, "isNewUser" to userData?.isNewUser, "firstVersion" to userData?.firstVersion,
            "payingCapacity" to userData?.payingCapacity, "paymentsCount" to userData?.paymentsCount,
            "paymentsSum" to userData?.paymentsSum, "sbsPaymentsCount" to userData?.sbsPaymentsCount,
            "sbsPaymentsSum" to userData?.sbsPaymentsSum, "sbsStatus" to userData?.sbsStatus,
            "channel" to userData?.channel, "campaign" to userData?.campaign
        )
        // The people parameters are unwrapped to plain values. A card without parameters leaves
        // none.
        this.people = people.parameters.orEmpty().mapValues { it.value?.getValue() }
    }

    /**
     * Null when no audience state is set.
     */
    override fun getAudienceStateLevel(): Int? = audience?.get("level") as Int?

    override fun removeAudienceCheckMarks() {
        // The next search evaluates every audience again.
        checkMarks.clear()
    }

    override fun resetAudienceState() {
        audience = null
        people = mapOf()
        backendUserData = null
        checkMarks.clear()
    }

    /** The project's experiments the active user may still be offered. */
    private fun availableExperiments(): List<AbTestsExperiment> {
        val user = userService.activeUser
        val refused = storage.experimentStates(user.idKey).filter { it.runAbility == RUN_REFUSED }.map { it.experimentId }
        return storage.experiments(user.projectId).filter {
            it.idKey !in refused && it.experimentId !in processedExperiments && !it.isCompleted()
        }
    }

    /**
     * The event field is left for the search, which checks it against each event.
     */
    private fun matchesAudience(conditions: JSONObject, audience: Map<String, Any?>): Boolean =
        conditions.keys().asSequence().filter { it != EVENT }.all { field ->
            val condition = conditions.optJSONObject(field) ?: return@all false
            when (field) {
                // Every named people parameter must hold. A parameter the card lacks reads as null
                // and fails.
                PEOPLE -> condition.keys().asSequence().all { name ->
                    condition.optJSONObject(name)?.let { holds(it, people[name]) } == true
                }
                in audience -> holds(condition, audience[field])
                else -> false
            }
        }

    /** Every operator of the condition holds for the value. */
    private fun holds(condition: JSONObject, value: Any?): Boolean = condition.keys().asSequence().all { key ->
        val operator = AbTestsConditions.contains(key)
        // An unknown operator is logged on every check and makes the whole condition fail.
        if (operator == null) Logger.warning("[A/B-Test Module] Unknown condition [$key]")
        // A null value fails every operator, NOT_EQUALS and NOT_IN included. An empty condition
        // object holds for any value.
        value != null && operator != null && holds(operator, value, condition.get(key))
    }

    private fun holds(operator: AbTestsConditions, value: Any, operand: Any): Boolean = when (operator) {
        // An operand that is not a JSON array fails both IN and NOT_IN.
        AbTestsConditions.IN -> (operand as? JSONArray)?.let { list -> (0 until list.length()).any { same(value, list.get(it)) } } == true
        AbTestsConditions.NOT_IN -> (operand as? JSONArray)?.let { list -> (0 until list.length()).none { same(value, list.get(it)) } } == true
        AbTestsConditions.EQUALS -> same(value, operand)
        AbTestsConditions.NOT_EQUALS -> !same(value, operand)
        // Ordering needs numbers on both sides: a text "5" is neither less nor more than 10.
        AbTestsConditions.LESS -> compare(value, operand)?.let { it < 0 } == true
        AbTestsConditions.MORE -> compare(value, operand)?.let { it > 0 } == true
        AbTestsConditions.MORE_OR_EQUAL -> compare(value, operand)?.let { it >= 0 } == true
        AbTestsConditions.LESS_OR_EQUAL -> compare(value, operand)?.let { it <= 0 } == true
        // Only a real Boolean passes; the text "true" does not.
        AbTestsConditions.BOOLEAN -> value is Boolean && value == operand
    }

    /** Numbers compare by value, anything else by its text, ignoring case. */
    private fun same(value: Any, operand: Any): Boolean =
        compare(value, operand)?.let { it == 0 } ?: value.toString().equals(operand.toString(), ignoreCase = true)

    /**
     * Both sides become Double, so 5 and 5.0 compare equal, and a Long beyond 2^53 may compare
     * after rounding. Null when either side is not a number. For same(), 5 and "5" then fall back
     * to text and are equal, as are "US" and "us".
     */
    private fun compare(value: Any, operand: Any): Int? {
        val number = (value as? Number)?.toDouble() ?: return null
        return (operand as? Number)?.toDouble()?.let { number.compareTo(it) }
    }

    private companion object {
        const val PEOPLE = "people"
        const val EVENT = "event"
    }
}
