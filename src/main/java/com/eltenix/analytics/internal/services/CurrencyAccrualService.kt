/*
 * Stores currency accruals in SQLite and merges each new accrual into the existing row for the
 * same user, type, currency name and source. Reads return per-source amounts for earned or bought
 * currencies. Every query except removeAllResources filters on the user's idKey through userParam,
 * so reads and deletes stay scoped to one user.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrualResource
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.SQLiteStorage
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

private const val TABLE = "currencyAccrualResources"

/**
 * The currencyAccrualResources rows: one per user, type, currency name and source, holding the
 * summed amount and the time of the latest accrual.
 */
internal class CurrencyAccrualService(
    private val storage: SQLiteStorage,
    private val userService: UserService
) : ICurrencyAccrualService {

    /**
     * Loads all of the active user's rows just to test whether there are any.
     */
    override val isContainsCurrencyAccrual: Boolean
        get() = resources(userService.activeUser).isNotEmpty()

    override fun addCurrencyAccrual(resource: CurrencyAccrualResource) {
        // The resource is stamped with the active user's key before the lookup, overwriting any
        // userId the caller set.
        resource.userId = userService.activeUser.idKey
        val where = listOf(
            userParam(resource.userId),
            EventParam("type", SqlValue.Long(resource.type.value)),
            EventParam("name", SqlValue.String(resource.name)),
            EventParam("source", SqlValue.String(resource.source))
        )
        val stored = storage.select(TABLE, CurrencyAccrualResource.columnsTypes, where).firstOrNull() as CurrencyAccrualResource?
        if (stored == null) {
            storage.insert(TABLE, resource)
        } else {
            // The amounts add and the new accrual's timestamp replaces the stored one; for
            // example, a stored 50 plus a new 20 stores 70.
            storage.update(TABLE, stored, listOf(
                EventParam("amount", SqlValue.Long(stored.amount + resource.amount)),
                EventParam("timestamp", SqlValue.Long(resource.timestamp))
            ))
        }
    }

    /**
     * A null user means the active user; the same holds for the bought variant.
     */
    override fun getEarnedResources(numberOfCurrencies: Int, user: User?) =
        bySource(DTDAccrualType.Earned, numberOfCurrencies, user ?: userService.activeUser)

    override fun getBoughtResources(numberOfCurrencies: Int, user: User?) =
        bySource(DTDAccrualType.Bought, numberOfCurrencies, user ?: userService.activeUser)

    /**
     * Null when the user has no rows.
     */
    override fun getLastCreatedTime(user: User): Long? = resources(user).maxOfOrNull { it.timestamp }

    override fun removeResources(user: User) {
        storage.delete(TABLE, listOf(userParam(user.idKey)))
    }

    override fun removeResourcesForActiveUser() = removeResources(userService.activeUser)

    override fun removeAllResources() {
        storage.delete(TABLE)
    }

    override fun removeInactiveUsers(users: List<User>) = users.forEach { removeResources(it) }

    /**
     * The user's amounts of one type: source -> (currency name -> amount), for the first
     * numberOfCurrencies currency names the user accrued (of any type).
     */
    private fun bySource(type: DTDAccrualType, numberOfCurrencies: Int, user: User): Map<String, Map<String, Long>> {
        val resources = resources(user)
        // Names are taken across both types, in the order the select returns rows, before
        // filtering by type. For example, rows gold (Earned), gems (Bought) and coins (Earned)
        // with a limit of 2 keep gold and gems, so Earned yields only gold. A limit of 0 gives an
        // empty map.
        val names = resources.map { it.name }.distinct().take(numberOfCurrencies)
        // associate sees one row per name within a source, because addCurrencyAccrual merges rows
        // that share a user, type, name and source.
        return resources.filter { it.type == type && it.name in names }
            .groupBy { it.source }
            .mapValues { (_, list) -> list.associate { it.name to it.amount } }
    }

    private fun resources(user: User) =
        storage.select(TABLE, CurrencyAccrualResource.columnsTypes, listOf(userParam(user.idKey))).map { it as CurrencyAccrualResource }

    private fun userParam(userId: Long) = EventParam("userId", SqlValue.Long(userId))
}
