package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrualResource

/**
 * Keeps the accrued currencies until they are sent as a CurrencyAccrual event. A null user means
 * the active one.
 */
internal interface ICurrencyAccrualService {
    val isContainsCurrencyAccrual: Boolean

    fun addCurrencyAccrual(resource: CurrencyAccrualResource)
    /**
     * The result maps source to currency name to amount, for at most numberOfCurrencies names.
     */
    fun getEarnedResources(numberOfCurrencies: Int, user: User?): Map<String, Map<String, Long>>
    fun getBoughtResources(numberOfCurrencies: Int, user: User?): Map<String, Map<String, Long>>
    /**
     * Null when the user has no accruals stored.
     */
    fun getLastCreatedTime(user: User): Long?
    fun removeResources(user: User)
    fun removeResourcesForActiveUser()
    fun removeAllResources()
    fun removeInactiveUsers(users: List<User>)
}
