/*
 * Exercises the people proxy, which keeps a user card of key and value parameters. Each change is
 * stored on the device, where get() reads it back, and is sent to the stub as a "pl" event whose
 * parameters object holds the keys. setUp starts the stub and initializes the SDK before every
 * test, and tearDown stops the stub and clears the proxy URL.
 */
package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.SdkTestSupport
import com.eltenix.analytics.SdkTestSupport.awaitQueue
import com.eltenix.analytics.SdkTestSupport.sentEvents
import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.domain.events.people.PeopleParameter.BooleanValue
import com.eltenix.analytics.internal.domain.events.people.PeopleParameter.LongValue
import com.eltenix.analytics.internal.domain.events.people.PeopleParameter.StringValue
import com.eltenix.stub.backend.BackendStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PeopleJobsTest {
    private lateinit var stub: BackendStub
    private val people get() = Core.instance.peopleProxy

    @Before
    fun setUp() {
        stub = SdkTestSupport.startStub()
        SdkTestSupport.initialize()
    }

    @After
    fun tearDown() {
        stub.stop()
        API.TEST_PROXY_URL = ""
    }

    /**
     * getValue answers through a callback, and awaitQueue lets it run before value is returned.
     * Null means nothing is stored under the key.
     */
    private fun get(key: String): PeopleParameter? {
        var value: PeopleParameter? = null
        people.getValue("get", key) { value = it }
        awaitQueue()
        return value
    }

    @Test
    fun cardChangesAreStoredAndSentAsPeopleEvents() {
        people.setValue("set", "name", StringValue("Ann"))
        people.setValue("set", "coins", LongValue(2))
        // increment adds to the stored LongValue: 2 + 3 = 5, which both the card and the last "pl"
        // event must show.
        people.increment("increment", "coins", LongValue(3))
        people.setValue("set", "gone", BooleanValue(true))
        // Unset removes the key from the card, so get() gives null, but the event sends the key
        // with JSON null rather than leaving it out.
        people.unset("unset", listOf("gone"))
        assertEquals(LongValue(5), get("coins"))
        assertNull(get("gone"))
        val sent = sentEvents(stub, "pl").last().getJSONObject("parameters")
        assertEquals("Ann", sent.getString("name"))
        assertEquals(5L, sent.getLong("coins"))
        assertEquals(JSONObject.NULL, sent.get("gone"))
        people.unset("unset", listOf("name"))
        assertEquals(JSONObject.NULL, sentEvents(stub, "pl").last().getJSONObject("parameters").get("name"))

        // clearUser empties the stored card and sends a "pl" event whose parameters field is null.
        people.clearUser("clear")
        assertNull(get("name"))
        assertTrue(sentEvents(stub, "pl").last().isNull("parameters"))
    }

    @Test
    fun reservedKeysAreMappedAndTakeOnlyBooleans() {
        // Reserved keys match regardless of case: "CHEATER" is stored as "cheater" and also sends
        // a "ch" event. "Tester" with a LongValue is not stored, because reserved keys take only
        // booleans.
        people.setValue("set", "CHEATER", BooleanValue(true))
        people.setValue("set", "Tester", LongValue(1))
        assertEquals(BooleanValue(true), get("cheater"))
        assertNull(get("tester"))
        assertTrue(sentEvents(stub, "ch").single().getBoolean("cheater"))
    }

    @Test
    fun aRejectedKeyChangesNothing() {
        // An empty key is rejected by both setValue and increment, so any "pl" event sent must
        // have empty parameters.
        people.setValue("set", "", StringValue("x"))
        people.increment("increment", "", LongValue(1))
        assertTrue(sentEvents(stub, "pl").all { it.getJSONObject("parameters").length() == 0 })
    }
}
