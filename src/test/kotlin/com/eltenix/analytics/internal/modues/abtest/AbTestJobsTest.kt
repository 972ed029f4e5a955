/*
 * End-to-end tests of the remote config and A/B test flow through Core against a BackendStub. Each
 * stub's remote config holds coins 100 as a remote parameter, defaults of coins 1 and speed 5, and
 * the experiments given. The SDK is initialized with a listener that records each update's key
 * sources. The tests then drive levels, user ids and events. They check the config, the listener,
 * the stored active config and the requests the stub received. tearDown restores the proxy URL and
 * SdkConstraints.abGroupWaiting, which one test lowers.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.SdkTestSupport
import com.eltenix.analytics.SdkTestSupport.awaitQueue
import com.eltenix.analytics.SdkTestSupport.sentEvents
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource.AbTest
import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource.Defaults
import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource.Remote
import com.eltenix.analytics.external.abtest.DTDRemoteConfigUpdate
import com.eltenix.analytics.external.abtest.DTDRemoteConfigValue
import com.eltenix.analytics.external.analytics.DTDIdentifiersListener
import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue
import com.eltenix.analytics.internal.modues.analytics.SdkConstraints
import com.eltenix.analytics.internal.services.AB_TEST_EXPERIMENTS
import com.eltenix.analytics.internal.storage.sqlite.SQLiteBase
import com.eltenix.stub.backend.BackendStub
import android.database.DatabaseUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AbTestJobsTest {
    private lateinit var stub: BackendStub
    /**
     * Each entry maps the changed keys of one update to their source, in the order the updates
     * arrived.
     */
    private val changes = mutableListOf<Map<String, Any>>()
    private val listener = object : DTDRemoteConfigListener {
        override fun onChanged(result: DTDRemoteConfigUpdate) { changes += result.keys.associate { it.key to it.source } }
    }
    private val analytics get() = Core.instance.analyticsProxy
    private val abTest get() = Core.instance.abTestProxy
    /**
     * The !! makes a test fail at once when no config is available.
     */
    private val coins get() = abTest.getConfig()!!.params["coins"]

    /** Experiment [id] offers group "g$id" with [params] to users at level [level] or above. */
    private fun experiment(id: Int, level: Int, params: String) =
        """{"id": $id, "creationDate": 0, "updateDate": 0, "completionDate": null, "isTesting": false,
            "conditions": {"level": {">=": $level}}, "groups": {"g$id": $params}}"""

    /**
     * coins is both a remote parameter (100) and a default (1), while speed is only a default (5).
     * Assertions can therefore tell the remote, default and experiment sources apart.
     */
    private fun startStub(vararg experiments: String) = SdkTestSupport.startStub(remoteConfig = """{"remoteVersion": 1,
        "parameters": {"coins": 100}, "defaults": {"coins": 1, "speed": 5}, "experimentsVersion": 1,
        "experiments": [${experiments.joinToString()}]}""").also { stub = it }

    private fun start(vararg experiments: String) {
        startStub(*experiments)
        SdkTestSupport.initialize(listener = listener)
        settle()
    }

    /** The SDK's answers post further work to its queue: waits for that too. */
    private fun settle() = repeat(3) { awaitQueue() }

    @After
    fun tearDown() {
        stub.stop()
        API.TEST_PROXY_URL = ""
        // Restores the wait that the offline test lowers, so later tests run with 10.0 again.
        SdkConstraints.abGroupWaiting = 10.0
    }

    @Test
    fun remoteParametersReachTheAppOverTheDefaults() {
        start()
        // coins reports Remote because the remote parameter wins over its default. speed, present
        // only in defaults, reports Defaults, and the listener is expected to have seen only coins
        // change.
        assertEquals(ConfigValue(100, Remote), coins)
        assertEquals(ConfigValue(5, Defaults), abTest.getConfig()!!.params["speed"])
        assertEquals(DTDRemoteConfigValue(100, Remote), Core.instance.remoteConfig["coins"])
        assertEquals(DTDRemoteConfigValue(5, Defaults), Core.instance.remoteConfig["speed"])
        assertEquals(listOf(mapOf("coins" to Remote)), changes)
    }

    @Test
    fun theRemoteConfigAnswerGivesTheBackendIdsThatLaterReportsCarry() {
        var eltenixId = 0L
        Core.instance.analyticsObserver.addIdentifiersListener(object : DTDIdentifiersListener {
            override fun didReceiveEltenixId(id: Long) { eltenixId = id }
        })
        start()
        // The id 1000 is expected to arrive during start, without any request to the
        // identification path. A report sent later is expected to carry it in its EltenixId
        // header.
        assertEquals(1000L, eltenixId)
        analytics.customEvent("later", mapOf())
        sentEvents(stub)
        val requests = (0 until stub.received().length()).map { stub.received().getJSONObject(it) }
        assertTrue(requests.none { it.getString("path") == "/v2/analytics/identification" })
        assertEquals("1000", requests.last { it.getString("path") == "/v2/analytics/report" }.getJSONObject("headers").optString("EltenixId"))
    }

    @Test
    fun aMatchingExperimentIsOfferedAndAppliedAndMarksLaterEvents() {
        // Experiment 7 requires level 3 and experiment 8 requires level 50. After
        // setCurrentLevel(3) only 7 qualifies, and the offer requests are expected to list exactly
        // [7].
        start(experiment(7, 3, """{"coins": 500}"""), experiment(8, 50, """{"speed": 9}"""))
        analytics.setCurrentLevel(3)
        settle()
        analytics.customEvent("after", mapOf())
        assertEquals(ConfigValue(500, AbTest), coins)
        assertEquals(DTDRemoteConfigValue(500, AbTest), Core.instance.remoteConfig["coins"])
        assertEquals(mapOf("coins" to AbTest), changes.last())
        val offers = (0 until stub.received().length()).map { stub.received().getJSONObject(it) }
            .filter { it.getString("path") == "/v2/remoteconfig/offer" }
        assertEquals(listOf("[7]"), offers.map { it.getJSONObject("body").getJSONArray("experiments").toString() })
        // The custom event sent after the offer is expected to carry experiment 7 and its group
        // g7.
        val marker = sentEvents(stub, "ce").single().getJSONObject("experiment")
        assertEquals(listOf(7, "g7"), listOf(marker.getInt("id"), marker.getString("group")))
    }

    @Test
    fun theEventThatFindsAnExperimentWaitsForTheOfferAndCarriesIt() {
        // The condition here is the event code "ce" rather than a level. The custom event itself
        // triggers the offer, and it is expected to be sent carrying experiment 5.
        start("""{"id": 5, "creationDate": 0, "updateDate": 0, "completionDate": null, "isTesting": false,
            "conditions": {"event": {"==": "ce"}}, "groups": {"g5": {"coins": 50}}}""")
        analytics.customEvent("trigger", mapOf())
        settle()
        assertEquals(5, sentEvents(stub, "ce").single().getJSONObject("experiment").getInt("id"))
    }

    @Test
    fun usersKeepTheirOwnConfigWhichSurvivesARestartUntilReset() {
        // alice reaches level 3 and joins the experiment, while bob still sees the remote value.
        // Switching back to alice is expected to restore 500, so each user id keeps its own
        // config.
        start(experiment(7, 3, """{"coins": 500}"""))
        analytics.setUserId("alice")
        settle()
        assertEquals(ConfigValue(100, Remote), coins)
        analytics.setCurrentLevel(3)
        settle()
        analytics.setUserId("bob")
        settle()
        assertEquals(ConfigValue(100, Remote), coins)
        analytics.setUserId("alice")
        settle()
        assertEquals(ConfigValue(500, AbTest), coins)

        // activeConfig is expected to be null until the SDK initializes again, and then to be read
        // back from storage with alice's 500.
        assertNull(Core.instance.remoteConfigStorage.activeConfig)
        SdkTestSupport.initialize(listener = listener)
        assertEquals("500", Core.instance.remoteConfigStorage.activeConfig!!["coins"]!!.value.toString())

        // After resetConfig, coins is expected to fall back to its default of 1, and later events
        // stop carrying the experiment marker.
        abTest.resetConfig()
        analytics.customEvent("after reset", mapOf())
        settle()
        assertEquals(ConfigValue(1, Defaults), coins)
        assertEquals(DTDRemoteConfigValue(1, Defaults), Core.instance.remoteConfig["coins"])
        assertTrue(sentEvents(stub, "ce").none { it.has("experiment") })

        // resetActiveConfigData is expected to empty activeConfig at once and to leave it null
        // after another initialize.
        abTest.resetActiveConfigData()
        settle()
        assertEquals(mapOf<String, ConfigValue>(), Core.instance.remoteConfigStorage.activeConfig)
        SdkTestSupport.initialize(listener = listener)
        assertNull(Core.instance.remoteConfigStorage.activeConfig)
    }

    @Test
    fun anEndedExperimentIsDroppedWhenTheFirstConfigRequestFails() {
        // completionDate is set 1.5 seconds ahead and the test sleeps for that long. The
        // experiment has therefore ended when the SDK restarts with its config requests failing.
        // The SDK is expected to fall back to the remote value and to leave no stored experiment
        // rows.
        start(experiment(7, 3, """{"coins": 500}""").replace("\"completionDate\": null", "\"completionDate\": ${System.currentTimeMillis() + 1500}"))
        analytics.setCurrentLevel(3)
        settle()
        assertEquals(ConfigValue(500, AbTest), coins)
        Thread.sleep(1500)
        API.TEST_PROXY_URL = "http://127.0.0.1:1"
        SdkTestSupport.initialize(listener = listener)
        settle()
        assertEquals(ConfigValue(100, Remote), coins)
        val db = RuntimeEnvironment.getApplication().openOrCreateDatabase(SQLiteBase.DATABASE_NAME, 0, null)
        assertEquals(0L, DatabaseUtils.queryNumEntries(db, AB_TEST_EXPERIMENTS))
    }

    @Test
    fun withoutConnectionTheSessionGoesOnAndAPendingOfferTimesOut() {
        // With a 0.5 second offer wait and no backend answering, the SDK is expected to
        // initialize, accept an event and give an empty config.
        SdkConstraints.abGroupWaiting = 0.5
        API.TEST_PROXY_URL = "http://127.0.0.1:1"
        SdkTestSupport.initialize(listener = listener)
        analytics.customEvent("offline", mapOf())
        assertEquals(mapOf<String, ConfigValue>(), abTest.getConfig()!!.params)

        start(experiment(7, 3, """{"coins": 500}"""), experiment(9, 4, """{"coins": 900}"""))
        // The event recorded while offline is expected to be sent once a stub answers.
        assertEquals(listOf("offline"), sentEvents(stub, "ce").map { it.getString("name") })
        stub.stop()
        // With the stub stopped, level 3 starts an offer that cannot arrive. After the wait runs
        // out, coins must still be Remote, and the timeout message may be logged at most twice.
        analytics.setCurrentLevel(3)
        Thread.sleep(1500)
        settle()
        assertEquals(ConfigValue(100, Remote), coins)
        assertTrue(ShadowLog.getLogs().count { it.msg.startsWith("[A/B-Test Module] The offer was not received") } <= 2)

        // A new stub serves the same experiments. At level 4 experiment 9 qualifies as well, and
        // the test expects 9's value of 900 and 9's marker on the next event.
        startStub(experiment(7, 3, """{"coins": 500}"""), experiment(9, 4, """{"coins": 900}"""))
        analytics.setCurrentLevel(4)
        settle()
        analytics.customEvent("online", mapOf())
        assertEquals(ConfigValue(900, AbTest), coins)
        assertEquals(9, sentEvents(stub, "ce").single().getJSONObject("experiment").getInt("id"))
    }
}
