/*
 * Callers invoke this object like a function to get a new PeopleLogic that shares the held
 * services factory.
 */
package com.eltenix.analytics.internal.core

import com.eltenix.analytics.internal.modues.people.PeopleLogic

internal class PeopleLogicFactory(
    private val servicesFactory: IServicesFactory
) : () -> PeopleLogic {
    override fun invoke(): PeopleLogic {
        return PeopleLogic(
            servicesFactory = servicesFactory
        )
    }
}
