/*
 * Works as a zero-argument function that builds a new AntiCheatLogic on every invoke, always from
 * the one stored services factory.
 */
package com.eltenix.analytics.internal.core

import com.eltenix.analytics.internal.modues.anticheat.AntiCheatLogic

internal class AntiCheatLogicFactory(
    private val servicesFactory: IServicesFactory
) : () -> AntiCheatLogic {
    override fun invoke(): AntiCheatLogic {
        return AntiCheatLogic(
            servicesFactory = servicesFactory
        )
    }
}
