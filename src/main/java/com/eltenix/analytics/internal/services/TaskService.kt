package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.modues.analytics.SdkConstraints
import com.eltenix.analytics.internal.queue.QueueManager
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * The timed tasks of the A/B-test flow.
 */
internal class TaskService : ITaskService {
    override val activationTask: IActivationTask = ActivationTask()
}

/**
 * Waits SdkConstraints.abGroupWaiting seconds for an offer. The timeout runs on the incoming
 * queue and only if the task is still the pending one then, so a stopped or relaunched task never
 * fires.
 */
private class ActivationTask : IActivationTask {
    /**
     * A daemon thread, so a waiting timeout never keeps the process alive.
     */
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "eltenix-activation").apply { isDaemon = true } }

    private var future: ScheduledFuture<*>? = null

    /** Stands for the pending task; null when none is pending. */
    @Volatile
    private var pending: Any? = null

    override fun launchTask(onTimeout: () -> Unit) {
        stopTask()
        // A fresh object per launch; the identity check below tells this launch from any later
        // one.
        val task = Any()
        pending = task
        future = timer.schedule(Runnable {
            // cancel(false) cannot stop a run already started, so this check on the queue is what
            // keeps a stopped or relaunched task from firing.
            QueueManager.runIncoming {
                if (pending === task) {
                    pending = null
                    onTimeout()
                }
            }
        }, (SdkConstraints.abGroupWaiting * 1000).toLong(), TimeUnit.MILLISECONDS)
    }

    override fun stopTask() {
        future?.cancel(false)
        future = null
        pending = null
    }

    /**
     * True from launch until the timeout fires or the task is stopped.
     */
    override fun isTimeoutValid(): Boolean = pending != null
}
