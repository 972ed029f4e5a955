/*
 * Mirrors IPeopleLogic but adds a methodName to each call. It also adds setReservedValue for
 * reserved keys and initialize, which takes the IPeopleLogic instance.
 */
package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.domain.events.people.PeopleParameter

internal interface IPeopleLogicProxy {
    fun setReservedValue(methodName: String, key: String, value: PeopleParameter)
    fun setValue(methodName: String, key: String, value: PeopleParameter)
    fun increment(methodName: String, key: String, value: PeopleParameter)
    fun unset(methodName: String, properties: List<String>)
    fun clearUser(methodName: String)
    fun getValue(methodName: String, key: String, completionHandler: (PeopleParameter?) -> Unit)
    fun initialize(peopleLogic: IPeopleLogic)
}
