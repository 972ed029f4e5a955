/*
 * Supplies AbTestLogic instances through a zero-argument function: the services factory, event
 * controller and remote-config listener given at construction go unchanged into each AbTestLogic
 * that invoke builds, so every instance shares these three dependencies.
 */
package com.eltenix.analytics.internal.core

import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.internal.managers.IEventController
import com.eltenix.analytics.internal.modues.abtest.AbTestLogic

internal class AbTestLogicFactory(
    private val servicesFactory: IServicesFactory,
    private val eventController: IEventController,
    private val remoteConfigListener: DTDRemoteConfigListener
) : () -> AbTestLogic {
    override fun invoke(): AbTestLogic {
        return AbTestLogic(
            servicesFactory = servicesFactory,
            eventController = eventController,
            remoteConfigListener = remoteConfigListener
        )
    }
}
