/*
 * Queues each push call on QueueManager's incoming queue and forwards it to the logic set by
 * initialize. The field is read when the queued block runs, so a call made before initialize but
 * run after it is still forwarded. Otherwise the call is dropped and an SDK-not-initialized error
 * is logged.
 */
package com.eltenix.analytics.internal.modues.messaging

import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager

internal class MessagingLogicProxy: IMessagingProxy {

    private var messagingLogic: IMessaging? = null

    private fun validateInitialization(method: String) {
        Logger.error("In the $method method an error has occurred: The SDK is not initialized yet!", null)
    }

    override fun pushOpened(timestamp: Long, pushId: Int, button: String?) {
        QueueManager.runIncoming {

            messagingLogic?.let {
                it.pushOpened(timestamp, pushId, button)
                // Returning here skips the error log below.
                return@runIncoming
            }

            validateInitialization("pushOpened")
        }
    }

    override fun pushReceive(timestamp: Long, pushId: Int) {
        QueueManager.runIncoming {

            messagingLogic?.let {
                it.pushReceive(timestamp, pushId)
                return@runIncoming
            }

            validateInitialization("pushReceive")
        }
    }

    override fun pushToken(token: String, isAllowed: Boolean) {
        QueueManager.runIncoming {

            messagingLogic?.let {
                it.pushToken(token, isAllowed)
                return@runIncoming
            }

            validateInitialization("pushToken")
        }
    }

    override fun initialize(messagingLogic: IMessaging) {
        this.messagingLogic = messagingLogic
    }
}
