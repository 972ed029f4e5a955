/*
 * Sums the active user's currency amounts into one stored row per type (spent, earned or bought)
 * and currency name. It reads them back as name-to-amount maps, limited to a given number of
 * currencies. addLevelResource keeps the one-row rule by adding to an existing row's amount
 * instead of inserting again. The removal methods delete rows for the active user, for given users
 * or for everyone.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResource
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResourceType
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.SQLiteStorage
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

private const val TABLE = "levelResource"

/**
 * The levelResource rows: one per user, type and currency name, holding the summed amount.
 */
internal class LevelResourceService(
    private val storage: SQLiteStorage,
    private val userService: UserService
) : ILevelResourceService {

    override fun addLevelResource(resource: LevelResource) {
        // The caller's userId is replaced, so the lookup and the insert both use the active user.
        resource.userId = userService.activeUser.idKey
        val where = listOf(
            userParam(resource.userId),
            EventParam("type", SqlValue.Long(resource.type.value)),
            EventParam("name", SqlValue.String(resource.name))
        )
        val stored = storage.select(TABLE, LevelResource.getColumnsTypes(), where).firstOrNull() as LevelResource?
        if (stored == null) {
            storage.insert(TABLE, resource)
        } else {
            // Only the amount column is written, as the stored sum plus the new amount: 30 stored
            // and 20 added gives 50, with no second row.
            storage.update(TABLE, stored, listOf(EventParam("amount", SqlValue.Long(stored.amount + resource.amount))))
        }
    }

    override fun getSpendResources(numberOfCurrencies: Int) = totals(LevelResourceType.Spent, numberOfCurrencies)

    override fun getEarnedResources(numberOfCurrencies: Int) = totals(LevelResourceType.Earned, numberOfCurrencies)

    override fun getBoughtResources(numberOfCurrencies: Int) = totals(LevelResourceType.Bought, numberOfCurrencies)

    override fun removeResourcesForActiveUser() {
        storage.delete(TABLE, listOf(userParam(userService.activeUser.idKey)))
    }

    override fun removeAllResources() {
        storage.delete(TABLE)
    }

    override fun removeInactiveUsers(users: List<User>) {
        users.forEach { storage.delete(TABLE, listOf(userParam(it.idKey))) }
    }

    /**
     * The active user's amounts of one type by currency name, for the first numberOfCurrencies
     * names the user used (of any type).
     */
    private fun totals(type: LevelResourceType, numberOfCurrencies: Int): Map<String, Long> {
        val resources = storage.select(TABLE, LevelResource.getColumnsTypes(), listOf(userParam(userService.activeUser.idKey)))
            .map { it as LevelResource }
        // Names come from rows of every type, in the order storage returns them. With rows coins
        // Earned 5, gems Spent 3 and coins Spent 2, and numberOfCurrencies 1, only coins is kept
        // and the Spent map is {coins=2}; 0 gives an empty map.
        val names = resources.map { it.name }.distinct().take(numberOfCurrencies)
        return resources.filter { it.type == type && it.name in names }.associate { it.name to it.amount }
    }

    private fun userParam(userId: Long) = EventParam("userId", SqlValue.Long(userId))
}
