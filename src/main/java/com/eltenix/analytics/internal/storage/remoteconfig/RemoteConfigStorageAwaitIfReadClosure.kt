/*
 * Adapts a CountDownLatch into a callback that counts it down once per call.
 */
package com.eltenix.analytics.internal.storage.remoteconfig

import java.util.concurrent.CountDownLatch

internal class RemoteConfigStorageAwaitIfReadClosure(private val latch: CountDownLatch) : () -> Unit {
    override fun invoke() {
        latch.countDown()
    }
}
