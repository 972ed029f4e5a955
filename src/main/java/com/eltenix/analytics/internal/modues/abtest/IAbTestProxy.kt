package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository

/**
 * Calls on the A/B-test logic made from the SDK's side; they meet the proxy before initialize.
 */
interface IAbTestProxy {
    fun initialize(abTestLogic: IAbTestLogic, lifecycleRepository: ILifecycleRepository)
    fun startActivity()
    fun stopActivity()
    /**
     * Nullable, unlike the logic's getConfig, so callers must handle a missing config.
     */
    fun getConfig(): UserRemoteConfig?
    fun resetActiveConfigData()
    fun resetConfig()
}
