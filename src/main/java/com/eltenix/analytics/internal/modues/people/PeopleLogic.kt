package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.domain.events.people.CheaterMark
import com.eltenix.analytics.internal.domain.events.people.People
import com.eltenix.analytics.internal.domain.events.people.PeopleCard
import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.logger.Logger

/**
 * Changes the active user's card and marks each changed key; generatePeopleEvent turns the marks
 * into a People event.
 */
internal class PeopleLogic(servicesFactory: IServicesFactory) : IPeopleLogic {

    private val peopleService = servicesFactory.getPeopleService()
    private val eventsService = servicesFactory.getEventsService()
    private val activityService = servicesFactory.getActivityService()
    private val userService = servicesFactory.getUserService()

    init {
        // The generator is registered at construction, so the service can request a People event
        // as soon as this object exists.
        prepareCallBacks()
    }

    @Suppress("UNCHECKED_CAST")
    private fun prepareCallBacks() {
        // The cast is unchecked because PeopleEventGenerator implements the raw Function1.
        peopleService.setPeopleEventGenerator(PeopleEventGenerator(this) as (Boolean) -> Unit)
    }

    private fun markChanged(card: PeopleCard, key: String) {
        // A key is listed once however often it changes. The updated flag tells
        // generatePeopleEvent there is something to send.
        if (!card.changedKeys.contains(key)) card.changedKeys.add(key)
        card.updated = true
    }

    override fun setValue(key: String, peopleParameter: PeopleParameter) {
        val card = peopleService.getPeopleCard()
        // An equal value changes nothing and marks nothing.
        if (card.properties[key] == peopleParameter) return

        card.properties[key] = peopleParameter
        markChanged(card, key)
        peopleService.savePeopleCard(card)
        // Marking the user as a cheater is also reported as its own event.
        if (key == PeopleReservedKeys.Cheater.value && peopleParameter is PeopleParameter.BooleanValue) {
            // Without an active session no cheater event is added, but the card change is still
            // kept.
            activityService.sessionId?.let { eventsService.addEvent(CheaterMark(it, userService.userLevel, peopleParameter.boolean)) }
        }
    }

    /**
     * Adds a number to the stored one; a missing key takes the number as it is. A whole number
     * stays whole only when both are whole.
     */
    override fun increment(key: String, peopleParameter: PeopleParameter) {
        val card = peopleService.getPeopleCard()
        val current = card.properties[key]
        // For example, Long 5 plus Long 2 gives Long 7, and Long 5 plus Double 0.5 gives Double
        // 5.5.
        val result = when {
            // A missing key takes the parameter as it is, even when it is not a number. The check
            // below then refuses it.
            current == null -> peopleParameter
            current is PeopleParameter.LongValue && peopleParameter is PeopleParameter.LongValue ->
                PeopleParameter.LongValue(current.long + peopleParameter.long)
            current is PeopleParameter.LongValue && peopleParameter is PeopleParameter.DoubleValue ->
                PeopleParameter.DoubleValue(current.long + peopleParameter.double)
            current is PeopleParameter.DoubleValue && peopleParameter is PeopleParameter.LongValue ->
                PeopleParameter.DoubleValue(current.double + peopleParameter.long)
            current is PeopleParameter.DoubleValue && peopleParameter is PeopleParameter.DoubleValue ->
                PeopleParameter.DoubleValue(current.double + peopleParameter.double)
            else -> null
        }
        // Catches a non-number stored value, a non-number increment, and the null from else. The
        // card is then left unsaved.
        if (result !is PeopleParameter.LongValue && result !is PeopleParameter.DoubleValue) {
            Logger.warning("The value of the key [$key] can't be incremented, it is not a number")
            return
        }

        card.properties[key] = result
        markChanged(card, key)
        peopleService.savePeopleCard(card)
    }

    override fun unset(keys: List<String>) {
        val card = peopleService.getPeopleCard()
        // Every given key is removed, but only the keys that were present are marked. A key given
        // twice is marked once.
        val removed = keys.filter { card.properties.remove(it) != null }
        // When nothing was removed, the card is not saved.
        if (removed.isEmpty()) return

        removed.forEach { markChanged(card, it) }
        peopleService.savePeopleCard(card)
    }

    /**
     * Empties the card; the next People event tells the backend so, and the cleared-card callback
     * sends it at once.
     */
    override fun clearUser() {
        val card = peopleService.getPeopleCard()
        card.properties.clear()
        // The old marks are dropped because the cleared flag alone makes the next event send the
        // whole card.
        card.changedKeys.clear()
        card.cleared = true
        card.updated = true
        peopleService.savePeopleCard(card)
        peopleService.onClearedCard?.invoke()
    }

    override fun getValue(key: String, completionHandler: (PeopleParameter?) -> Unit) {
        completionHandler(peopleService.getPeopleCard().properties[key])
    }

    /**
     * Needs an active session; without one the marks wait for a later call. A cleared card is sent
     * first as a People event without parameters. Then the changed values are sent (an unset key
     * as null), or with isForce the whole card, even when nothing changed. The marks are cleared
     * afterwards.
     */
    fun generatePeopleEvent(isForce: Boolean) {
        val sessionId = activityService.sessionId ?: return
        val card = peopleService.getPeopleCard()
        if (!isForce && !card.updated) return

        // These are read once, so both events of one call carry the same level and in-progress
        // data.
        val level = userService.userLevel.toLong()
        val inProgress = userService.getInProgressData()
        if (card.cleared) {
            eventsService.addEvent(People(level, sessionId, null, inProgress))
        }

        // For example, clearUser followed by setValue("a", 1) sends a People event with null
        // parameters, then one with {a=1}.
        val parameters = if (isForce || card.cleared) card.properties.toMap()
        else card.changedKeys.associateWith { card.properties[it] }
        // On a cleared card that is still empty, the null-parameter event says it all, so no empty
        // event follows.
        if (!card.cleared || parameters.isNotEmpty()) {
            eventsService.addEvent(People(level, sessionId, parameters, inProgress))
        }

        // The marks are cleared only after the events are added. If addEvent throws, they stay for
        // a later call.
        card.changedKeys.clear()
        card.updated = false
        card.cleared = false
        peopleService.savePeopleCard(card)
    }
}
