/*
 * Loads and saves the active user's people card and returns its parameters with or without
 * reserved keys. Event generation is forwarded to a generator set from outside. savePeopleCard
 * compares the new card with the stored one before writing, and calls the change hook only when
 * the properties differ.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.people.PeopleCard
import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.modues.people.PeopleReservedKeys
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.SQLiteStorage
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

private const val TABLE = "peopleCards"

/**
 * The peopleCards rows, one card per user. The People events themselves are built by the generator
 * PeopleLogic hands in.
 */
internal class PeopleService(
    private val storage: SQLiteStorage,
    private val userService: UserService
) : IPeopleService {
    override var onClearedCard: (() -> Unit)? = null
    override var onFilledCustomParams: (() -> Unit)? = null

    private var peopleEventGenerator: ((Boolean) -> Unit)? = null
    private var peopleCardIsChanged: (() -> Unit)? = null

    /**
     * Does nothing until setPeopleEventGenerator has been called.
     */
    override fun generatePeopleEvent(fullCard: Boolean) {
        peopleEventGenerator?.invoke(fullCard)
    }

    override fun getParameters(withReserved: Boolean): Map<String, PeopleParameter> {
        val properties = getPeopleCard().properties
        // PeopleReservedKeys.contains returns null for a key that is not reserved, so the filter
        // keeps only custom keys; with reserved keys the whole map is copied.
        return if (withReserved) properties.toMap() else properties.filterKeys { PeopleReservedKeys.contains(it) == null }
    }

    override fun setPeopleCardIsChanged(callback: () -> Unit) {
        peopleCardIsChanged = callback
    }

    override fun removeInactiveUsers(users: List<User>) {
        users.forEach { storage.delete(TABLE, listOf(userParam(it.idKey))) }
    }

    override fun getPeopleCard(): PeopleCard {
        val userId = userService.activeUser.idKey
        // When the user has no row, a new card for that user is returned without being stored.
        return storage.select(TABLE, PeopleCard.getColumnsTypes(), listOf(userParam(userId))).firstOrNull() as PeopleCard?
            ?: PeopleCard(userId = userId)
    }

    override fun savePeopleCard(card: PeopleCard) {
        // Read before the write, since afterwards the stored card would already equal the new one
        // and no change would be seen.
        val isChanged = getPeopleCard().properties != card.properties
        if (card.idKey == -1L) storage.insert(TABLE, card) else storage.update(TABLE, card)
        if (isChanged) peopleCardIsChanged?.invoke()
    }

    override fun setPeopleEventGenerator(generator: (Boolean) -> Unit) {
        peopleEventGenerator = generator
    }

    private fun userParam(userId: Long) = EventParam("userId", SqlValue.Long(userId))
}
