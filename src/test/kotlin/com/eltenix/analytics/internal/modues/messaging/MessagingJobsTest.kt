/*
 * Checks that push events (token, receive, opened) carry the current session's id while the
 * session is valid, and carry none once it has timed out. The stub config sets sessionTimeout 2. A
 * Robolectric activity moves the app between foreground and background, and a 2100 ms sleep
 * carries the app past the timeout.
 */
package com.eltenix.analytics.internal.modues.messaging

import android.app.Activity
import com.eltenix.analytics.SdkTestSupport
import com.eltenix.analytics.SdkTestSupport.awaitQueue
import com.eltenix.analytics.SdkTestSupport.sentEvents
import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.core.Core
import com.eltenix.stub.backend.BackendStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessagingJobsTest {
    private lateinit var stub: BackendStub
    private val messaging get() = Core.instance.messagingProxy

    @After
    fun tearDown() {
        stub.stop()
        API.TEST_PROXY_URL = ""
    }

    @Test
    fun pushEventsCarryTheSessionOnlyWhileItIsValid() {
        stub = SdkTestSupport.startStub("""{"sessionTimeout": 2}""")
        SdkTestSupport.initialize()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // With the activity in the foreground, "pt", "pr" and "po" must each carry the sessionId
        // of the "ss" event. single() also requires exactly one event of each code.
        messaging.pushToken("token", true)
        messaging.pushReceive(1L, 7)
        messaging.pushOpened(2L, 7, "open")
        val events = sentEvents(stub)
        val session = events.first { it.getString("code") == "ss" }.getLong("sessionId")
        assertEquals(listOf(session, session, session), listOf("pt", "pr", "po").map { code ->
            events.single { it.getString("code") == code }.getLong("sessionId")
        })

        // After backgrounding, a push received within the timeout still carries the old session's
        // id.
        activity.stop()
        awaitQueue()
        messaging.pushReceive(3L, 8)
        assertEquals(session, sentEvents(stub, "pr").last().getLong("sessionId"))
        // Once the timeout has passed, the next "pr" event has no sessionId key at all, rather
        // than a null value.
        Thread.sleep(2100)
        messaging.pushReceive(4L, 8)
        assertFalse(sentEvents(stub, "pr").last().has("sessionId"))
    }
}
