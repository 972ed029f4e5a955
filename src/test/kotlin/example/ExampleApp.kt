/*
 * Starts a backend stub from a settings file and points the proxy URL at it before initialize, so
 * all requests go there. After events are queued, sendBufferedEvents pushes them out. A task
 * posted to the incoming queue holds the test until that queue reaches it, and then each recorded
 * request is printed as indented JSON. The stub is then stopped and the proxy URL cleared.
 */
package example

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.stub.backend.BackendStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CountDownLatch

/**
 * The README's example: a small app, hosted by Robolectric, that starts the SDK against the backend
 * stand-in, sends a few events and prints what the stand-in received.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    @Test
    fun run() {
        val backend = BackendStub(File("stubs/backend/settings.json")).apply { start() }
        val sdk = Core.instance
        // Set before initialize, so that the requests made during initialization also reach the
        // stub.
        sdk.analyticsProxy.setProxyUrl(backend.baseUrl)
        sdk.initialize("example-app-key", DTDAnalyticsConfiguration(), RuntimeEnvironment.getApplication())

        sdk.analyticsProxy.customEvent("level_started", mapOf("map" to "forest"))
        sdk.analyticsProxy.currencyAccrual("gold", 50, "quest", DTDAccrualType.Earned)
        sdk.analyticsProxy.levelUp(2, mapOf("gold" to 50L))
        // Sends the buffered events now instead of leaving them in the buffer.
        sdk.analyticsProxy.sendBufferedEvents()

        val done = CountDownLatch(1)
        QueueManager.runIncoming { done.countDown() }
        // await() has no timeout, so the test waits for as long as the incoming queue never runs
        // the task.
        done.await()
        val received = backend.received()
        for (i in 0 until received.length()) println(received.getJSONObject(i).toString(2))
        backend.stop()
        // Clearing the proxy URL keeps later tests from sending to this stopped stub.
        sdk.analyticsProxy.setProxyUrl("")
    }
}
