/*
 * Declares keyed edits of the user's people card (set, increment, unset, clear) and reads that
 * answer through a completion handler.
 */
package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.domain.events.people.PeopleParameter

internal interface IPeopleLogic {
    fun setValue(key: String, peopleParameter: PeopleParameter)
    fun increment(key: String, peopleParameter: PeopleParameter)
    fun unset(keys: List<String>)
    fun clearUser()
    fun getValue(key: String, completionHandler: (PeopleParameter?) -> Unit)
}
