/*
 * Each call of this function object constructs another PurchasesLogic, passing along the services
 * factory given to the constructor.
 */
package com.eltenix.analytics.internal.core

import com.eltenix.analytics.internal.modues.purchases.PurchasesLogic

internal class PurchasesLogicFactory(
    private val servicesFactory: IServicesFactory
) : () -> PurchasesLogic {
    override fun invoke(): PurchasesLogic {
        return PurchasesLogic(
            servicesFactory = servicesFactory
        )
    }
}
