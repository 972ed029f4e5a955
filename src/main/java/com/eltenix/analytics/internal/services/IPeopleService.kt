package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.people.PeopleCard
import com.eltenix.analytics.internal.domain.events.people.PeopleParameter

/**
 * The user's card: its parameters and the People events built from it.
 */
internal interface IPeopleService {
    var onClearedCard: (() -> Unit)?
    var onFilledCustomParams: (() -> Unit)?

    fun generatePeopleEvent(fullCard: Boolean)
    fun getParameters(withReserved: Boolean): Map<String, PeopleParameter>
    /**
     * Called when savePeopleCard sees a change in the card's values.
     */
    fun setPeopleCardIsChanged(callback: () -> Unit)
    fun removeInactiveUsers(users: List<User>)

    /** The active user's card; an empty one when the user has none yet. */
    fun getPeopleCard(): PeopleCard

    /** Stores the active user's card; a change of its values tells the card-changed callback. */
    fun savePeopleCard(card: PeopleCard)

    /** The generator that generatePeopleEvent hands its call to. */
    fun setPeopleEventGenerator(generator: (Boolean) -> Unit)
}
