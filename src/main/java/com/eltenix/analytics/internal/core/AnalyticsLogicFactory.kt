/*
 * Wraps AnalyticsLogic creation in a zero-argument function; each invoke call builds a new
 * instance from the same stored services factory and Android context.
 */
package com.eltenix.analytics.internal.core

import android.content.Context
import com.eltenix.analytics.internal.modues.analytics.AnalyticsLogic

internal class AnalyticsLogicFactory(
    private val servicesFactory: IServicesFactory,
    private val context: Context
) : () -> AnalyticsLogic {
    override fun invoke(): AnalyticsLogic {
        return AnalyticsLogic(
            servicesFactory = servicesFactory,
            context = context
        )
    }
}
