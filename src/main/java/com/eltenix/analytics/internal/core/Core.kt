package com.eltenix.analytics.internal.core

import com.eltenix.analytics.internal.modues.abtest.AbTestLogicProxy
import com.eltenix.analytics.internal.modues.abtest.IAbTestProxy
import com.eltenix.analytics.internal.modues.analytics.AnalyticsProxy
import com.eltenix.analytics.internal.modues.analytics.IAnalyticsProxy
import com.eltenix.analytics.internal.modues.anticheat.AntiCheatProxy
import com.eltenix.analytics.internal.modues.anticheat.IAntiCheatProxy
import com.eltenix.analytics.internal.modues.messaging.IMessagingProxy
import com.eltenix.analytics.internal.modues.messaging.MessagingLogicProxy
import com.eltenix.analytics.internal.modues.people.IPeopleLogicProxy
import com.eltenix.analytics.internal.modues.people.PeopleLogicProxy
import com.eltenix.analytics.internal.modues.purchases.IPurchasesProxy
import com.eltenix.analytics.internal.modues.purchases.PurchasesProxy
import com.eltenix.analytics.internal.storage.remoteconfig.IRemoteConfigStorage
import com.eltenix.analytics.internal.storage.remoteconfig.RemoteConfigStorage

/**
 * The SDK's root, reached as Core.instance. The proxies and the remote config storage exist from
 * the first moment, so calls made before initialization meet a proxy that is not yet initialized.
 */
internal class Core private constructor() {
    val analyticsProxy: IAnalyticsProxy = AnalyticsProxy()
    val abTestProxy: IAbTestProxy = AbTestLogicProxy()
    val peopleProxy: IPeopleLogicProxy = PeopleLogicProxy()
    val purchasesProxy: IPurchasesProxy = PurchasesProxy()
    val antiCheatProxy: IAntiCheatProxy = AntiCheatProxy()
    val messagingProxy: IMessagingProxy = MessagingLogicProxy()
    val remoteConfigStorage: IRemoteConfigStorage = RemoteConfigStorage()

    companion object {
        val instance = Core()
    }
}
