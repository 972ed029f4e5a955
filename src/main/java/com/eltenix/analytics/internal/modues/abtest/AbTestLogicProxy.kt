/*
 * Forwards A/B-test calls to an IAbTestLogic that exists only after initialize, running most of
 * them on the incoming queue of QueueManager. initialize stores the logic and registers a
 * lifecycle listener, so foreground and background transitions start and stop activity just as the
 * public startActivity and stopActivity do. Calls made before initialize do nothing, and
 * getConfig, resetActiveConfigData and resetConfig log an error instead. getConfig reads the logic
 * directly on the caller's thread rather than through the queue.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.internal.lifecycle.ILifecycle
import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager

class AbTestLogicProxy : IAbTestProxy {
    /**
     * Takes effect only once initialize registers it, and each queued block reads abTestLogic when
     * it runs, not when it is posted.
     */
    private val lifecycleListener = object : ILifecycle {

        override fun onEnterForeground() {
            QueueManager.runIncoming {
                abTestLogic?.startActivity()
            }
        }

        override fun onEnterBackground() {
            QueueManager.runIncoming {
                abTestLogic?.stopActivity()
            }
        }
    }

    /**
     * Stays null until initialize, so every forwarding method uses a safe call.
     */
    private var abTestLogic: IAbTestLogic? = null

    override fun initialize(abTestLogic: IAbTestLogic, lifecycleRepository: ILifecycleRepository) {
        this.abTestLogic = abTestLogic
        lifecycleRepository.addLifeCycleListener(lifecycleListener)
    }

    override fun startActivity() {
        QueueManager.runIncoming {
            abTestLogic?.startActivity()
        }
    }

    override fun stopActivity() {
        QueueManager.runIncoming {
            abTestLogic?.stopActivity()
        }
    }

    override fun getConfig(): UserRemoteConfig? {
        // Returns null both before initialization and whenever the logic itself has no config.
        if (abTestLogic != null) {
            return abTestLogic?.getConfig()
        } else {
            validateInitialization("getConfig")
        }
        return null
    }

    override fun resetActiveConfigData() {
        QueueManager.runIncoming {
            // The elvis logs only while the logic is not initialized.
            abTestLogic?.resetActiveConfigData() ?: validateInitialization("resetActiveConfigData")
        }
    }

    override fun resetConfig() {
        QueueManager.runIncoming {
            // The error is logged inside the queued block, so it reflects the state at the moment
            // the block runs.
            abTestLogic?.resetConfig() ?: validateInitialization("resetConfig")
        }
    }

    private fun validateInitialization(methodName: String) {
        Logger.error("In the $methodName method error has occurred: The SDK is not initialized yet!")
    }
}
