/*
 * Queues PrepareBackendExpiredCallback on the incoming queue, so expired experiments are still
 * handled when no config response is available.
 */
package com.eltenix.analytics.internal.tasks

import com.eltenix.analytics.internal.modues.abtest.AbTestLogic
import com.eltenix.analytics.internal.modues.abtest.PrepareBackendExpiredCallback
import com.eltenix.analytics.internal.queue.QueueManager

/**
 * Queues the expired experiment check on the incoming queue.
 */
internal class ConfigTaskIncomingNoConnection(private val logic: AbTestLogic) : () -> Unit {
    override fun invoke() {
        QueueManager.runIncoming(PrepareBackendExpiredCallback(logic))
    }
}
