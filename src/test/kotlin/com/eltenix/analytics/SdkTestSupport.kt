/*
 * Test helpers that point the SDK at a BackendStub and read back what reached it. startStub writes
 * the stub's settings to a temp file, starts the stub and redirects API.TEST_PROXY_URL to its base
 * URL, so it has to run before initialize. sentEvents flushes buffered events and unpacks the
 * recorded report requests. Each step that drives the SDK then waits on its incoming queue through
 * awaitQueue.
 */
package com.eltenix.analytics

import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.stub.backend.BackendStub
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Starts the backend stand-in and the SDK against it, and reads what the stand-in received.
 */
internal object SdkTestSupport {
    const val APP_KEY = "example-app-key"

    /**
     * config and remoteConfig are pasted in as raw JSON text, so each must be a valid JSON object.
     * The settings list APP_KEY as the only app key.
     */
    fun startStub(config: String = "{}", remoteConfig: String = """{"remoteVersion": 1, "experiments": []}"""): BackendStub {
        val settings = File.createTempFile("backend", ".json")
        settings.writeText("""{"appKeys": ["$APP_KEY"], "config": $config, "userData": {}, "remoteConfig": $remoteConfig}""")
        return BackendStub(settings).also {
            it.start()
            API.TEST_PROXY_URL = it.baseUrl
        }
    }

    fun initialize(configuration: DTDAnalyticsConfiguration = DTDAnalyticsConfiguration(), listener: DTDRemoteConfigListener? = null) {
        Core.instance.initialize(APP_KEY, configuration, RuntimeEnvironment.getApplication(), listener)
        awaitQueue()
    }

    /** Waits until every task posted to the SDK's incoming queue so far has run. */
    fun awaitQueue() {
        val latch = CountDownLatch(1)
        QueueManager.runIncoming { latch.countDown() }
        // The wait gives up after 20 seconds without failing the test. The main looper is then
        // idled so that work posted to it runs as well.
        latch.await(20, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Flushes the SDK's buffered events and gives every event the stand-in received, in order. */
    fun sentEvents(stub: BackendStub): List<JSONObject> {
        // Sending the buffered events first makes events still held by the SDK reach the stub
        // before it is read.
        Core.instance.analyticsProxy.sendBufferedEvents()
        awaitQueue()
        val received = stub.received()
        // Keeps only analytics report requests and flattens each body's events array. Events
        // spread over several reports therefore come back as one list.
        return (0 until received.length()).map { received.getJSONObject(it) }
            .filter { it.getString("path") == "/v2/analytics/report" }
            .flatMap { report -> report.getJSONObject("body").getJSONArray("events").let { a -> (0 until a.length()).map { a.getJSONObject(it) } } }
    }

    /**
     * Keeps only the events whose code field equals code.
     */
    fun sentEvents(stub: BackendStub, code: String) = sentEvents(stub).filter { it.getString("code") == code }
}
