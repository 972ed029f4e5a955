package com.eltenix.analytics.internal.core

import android.app.Application
import android.content.Context
import com.eltenix.analytics.external.abtest.DTDRemoteConfigCollection
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.internal.backend.repository.BackendRepository
import com.eltenix.analytics.internal.backend.repository.JsonParser
import com.eltenix.analytics.internal.backend.repository.contentbuilder.ContentBuilder
import com.eltenix.analytics.internal.datacompression.ZstdDataCompressor
import com.eltenix.analytics.internal.lifecycle.LifecycleRepository
import com.eltenix.analytics.internal.modues.observers.AnalyticsObserver
import com.eltenix.analytics.internal.modues.observers.IAnalyticsObserver
import com.eltenix.analytics.internal.network.Network
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.storage.sqlite.SQLiteStorage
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
    /**
     * These exist as soon as Core does, before initialize runs, so callers always find a proxy.
     */
    val analyticsProxy: IAnalyticsProxy = AnalyticsProxy()
    val abTestProxy: IAbTestProxy = AbTestLogicProxy()
    val peopleProxy: IPeopleLogicProxy = PeopleLogicProxy()
    val purchasesProxy: IPurchasesProxy = PurchasesProxy()
    val antiCheatProxy: IAntiCheatProxy = AntiCheatProxy()
    val messagingProxy: IMessagingProxy = MessagingLogicProxy()
    val remoteConfigStorage: IRemoteConfigStorage = RemoteConfigStorage()
    val analyticsObserver: IAnalyticsObserver = AnalyticsObserver()
    /** The applied remote config with the source of each value, kept in step by the user config service. */
    val remoteConfig = DTDRemoteConfigCollection()

    /**
     * Builds the SDK's parts on the incoming queue, after any call made before it (those calls
     * still meet proxies without logic), hands each logic to its proxy and starts the SDK. The
     * A/B-test logic is built only for an app that listens to its remote config.
     */
    fun initialize(
        appKey: String,
        configuration: DTDAnalyticsConfiguration,
        context: Context,
        remoteConfigListener: DTDRemoteConfigListener? = null
    ) = QueueManager.runIncoming {
        val backendRepository = BackendRepository(Network(), ContentBuilder(ZstdDataCompressor()), JsonParser())
        val servicesFactory = ServicesFactory(context, appKey, SQLiteStorage(context), backendRepository)
        val lifecycleRepository = LifecycleRepository(context.applicationContext as Application)
        // The storage needs the app key before the active user's config can be read.
        remoteConfigStorage.initialize(appKey, context)
        // The active user's config written in the last run is read back and becomes the active one.
        val userService = servicesFactory.getUserService()
        // Activation follows the wait, so the config read here is the one that becomes active.
        remoteConfigStorage.resetIsReady()
        // The default user's config is stored under the empty id.
        remoteConfigStorage.readConfig(if (userService.isDefaultUser()) "" else userService.getActiveUserId())
        remoteConfigStorage.awaitIfRead()
        remoteConfigStorage.activateNewConfig()

        // The logic is built after the stored config is active.
        val analyticsLogic = AnalyticsLogicFactory(servicesFactory, context).invoke()
        // The logic is registered and its callbacks are prepared before it reaches the proxy, so
        // calls the proxy forwards meet a prepared logic.
        analyticsObserver.addLogicReceiver(analyticsLogic)
        analyticsLogic.prepareCallBacks()
        analyticsProxy.initialize(analyticsLogic, lifecycleRepository)
        messagingProxy.initialize(MessagingLogicFactory(servicesFactory).invoke())
        peopleProxy.initialize(PeopleLogicFactory(servicesFactory).invoke())
        purchasesProxy.initialize(PurchasesLogicFactory(servicesFactory).invoke())
        antiCheatProxy.initialize(AntiCheatLogicFactory(servicesFactory).invoke())
        // Without a listener no A/B-test logic exists, and abTestProxy stays uninitialized.
        val abTestLogic = remoteConfigListener?.let {
            AbTestLogicFactory(servicesFactory, servicesFactory.eventController, it).invoke()
        }
        abTestLogic?.let {
            it.prepareCallbacks()
            abTestProxy.initialize(it, lifecycleRepository)
        }

        // The configuration is applied before the start, so the start already sees its tracking
        // status and level.
        analyticsLogic.applyAnalyticsConfiguration(configuration)
        analyticsLogic.tryStartSDK()
        // A/B tests start only after analytics has tried to start, and they get the same
        // configuration.
        abTestLogic?.startAbTestLogic(configuration)
        // Signalled last, once every proxy that will get a logic has it.
        analyticsObserver.finishInitialization()
    }

    companion object {
        /**
         * This is a static of Core, created during class initialization, which the JVM runs once
         * even when threads race.
         */
        val instance = Core()
    }
}
