package com.eltenix.analytics.internal.queue

import com.eltenix.analytics.internal.logger.Logger
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Serial queues of the SDK: each runs its tasks one at a time, in the order they were posted, on
 * its own thread, never on the caller's.
 */
internal object QueueManager {
    private val incoming: ExecutorService = newQueue("eltenix-incoming")
    private val antiCheat: ExecutorService = newQueue("eltenix-anticheat")
    private val remoteConfigStorage: ExecutorService = newQueue("eltenix-remote-config-storage")

    /**
     * One thread per queue keeps its tasks serial. The daemon flag means no queue keeps the
     * process alive.
     */
    private fun newQueue(name: String): ExecutorService = Executors.newSingleThreadExecutor { task ->
        Thread(task, name).apply { isDaemon = true }
    }

    /**
     * An exception is logged and not rethrown, so the tasks after it still run. An Error is not
     * caught.
     */
    private fun ExecutorService.post(task: () -> Unit) {
        execute {
            try {
                task()
            } catch (e: Exception) {
                Logger.error("A queued task failed", e)
            }
        }
    }

    fun runIncoming(task: () -> Unit) = incoming.post(task)

    fun runAntiCheatQueue(task: () -> Unit) = antiCheat.post(task)

    fun remoteConfigStorageQueue(task: () -> Unit) = remoteConfigStorage.post(task)
}
