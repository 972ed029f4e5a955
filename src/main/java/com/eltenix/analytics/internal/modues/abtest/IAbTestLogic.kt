/*
 * Declares the A/B-test operations: starting with the analytics configuration, activity start and
 * stop, reading the user config and resetting it.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration

/**
 * The A/B-test logic behind AbTestLogicProxy.
 */
interface IAbTestLogic {
    fun getConfig(): UserRemoteConfig
    fun prepareCallbacks()
    fun resetActiveConfigData()
    fun resetConfig()
    fun startAbTestLogic(analyticsConfig: DTDAnalyticsConfiguration)
    fun startActivity()
    fun stopActivity()
}
