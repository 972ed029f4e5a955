/*
 * Acts as a factory function: calling the object builds a fresh MessagingLogic wired to the
 * services factory held here.
 */
package com.eltenix.analytics.internal.core

import com.eltenix.analytics.internal.modues.messaging.MessagingLogic

internal class MessagingLogicFactory(
    private val servicesFactory: IServicesFactory
) : () -> MessagingLogic {
    override fun invoke(): MessagingLogic {
        return MessagingLogic(
            servicesFactory = servicesFactory
        )
    }
}
