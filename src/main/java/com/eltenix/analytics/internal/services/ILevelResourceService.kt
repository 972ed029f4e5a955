package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResource

/**
 * Keeps the currencies spent, earned and bought on the current level, for the next LevelUp.
 */
internal interface ILevelResourceService {
    fun addLevelResource(resource: LevelResource)
    /**
     * Each result maps a currency name to its amount on the current level.
     */
    fun getSpendResources(numberOfCurrencies: Int): Map<String, Long>
    fun getEarnedResources(numberOfCurrencies: Int): Map<String, Long>
    fun getBoughtResources(numberOfCurrencies: Int): Map<String, Long>
    fun removeResourcesForActiveUser()
    fun removeAllResources()
    fun removeInactiveUsers(users: List<User>)
}
