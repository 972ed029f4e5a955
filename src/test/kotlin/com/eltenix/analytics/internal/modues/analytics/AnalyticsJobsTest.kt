/*
 * Drives the analytics proxy end to end under Robolectric. Each test calls start() with a JSON
 * backend config, calls public analytics methods, then checks either the events the stub recorded
 * (read through sentEvents) or the values its callbacks captured. The stub field and
 * API.TEST_PROXY_URL are per-test state that tearDown resets, so start() must run before tearDown
 * touches stub. awaitQueue is called where a callback or a background step must finish before the
 * asserts read what it produced.
 */
package com.eltenix.analytics.internal.modues.analytics

import android.app.Activity
import android.provider.Settings
import com.eltenix.analytics.SdkTestSupport
import com.eltenix.analytics.SdkTestSupport.awaitQueue
import com.eltenix.analytics.SdkTestSupport.sentEvents
import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDIdentifiersListener
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.core.Core
import com.eltenix.stub.backend.BackendStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class AnalyticsJobsTest {
    private lateinit var stub: BackendStub
    /**
     * A getter, so each access reads the proxy held by Core.instance at that moment, after
     * initialize has run.
     */
    private val analytics get() = Core.instance.analyticsProxy

    /**
     * The config string is the backend settings the stub answers with, e.g. "excludedEvents" or
     * "sessionTimeout". The stub must be started before initialize so that the SDK's first
     * requests find it.
     */
    private fun start(config: String = "{}") {
        stub = SdkTestSupport.startStub(config)
        SdkTestSupport.initialize()
    }

    /**
     * Lower-case hex of the digest of the text's UTF-8 bytes. "%02x" keeps leading zeros, so byte
     * 0x0a gives "0a". This is how the expected hashed device id and account ids are built.
     */
    private fun hex(algorithm: String, text: String) =
        MessageDigest.getInstance(algorithm).digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    @After
    fun tearDown() {
        stub.stop()
        // Clears the shared proxy URL so that the next test does not send to this test's stopped
        // stub.
        API.TEST_PROXY_URL = ""
    }

    @Test
    fun initializeSendsDeviceAndSessionAndAppliesTheBackendsSettingsAndIds() {
        var eltenixId = 0L
        var initialized = false
        // The listeners are registered before start() so that they see the id and the completion
        // delivered during initialization.
        Core.instance.analyticsObserver.addIdentifiersListener(object : DTDIdentifiersListener {
            override fun didReceiveEltenixId(id: Long) { eltenixId = id }
        })
        Core.instance.analyticsObserver.setInitializationCallBack { initialized = true }
        // The instanceId of the "di" event is expected to be the SHA-1 hex of this ANDROID_ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "android-1")
        // This config excludes custom events named "hidden", so only "shown" may arrive as a "ce"
        // event further down.
        start("""{"excludedEvents": {"ce": ["hidden"]}}""")
        // The path of every request the stub recorded. containsAll checks only that each path is
        // present, not their order or count.
        val paths = (0 until stub.received().length()).map { stub.received().getJSONObject(it).getString("path") }
        assertTrue(paths.containsAll(listOf("/v2/analytics/config", "/v2/analytics/identification", "/v2/analytics/report")))
        // 1000 is the id this test expects the stub's identification reply to carry. The listener
        // only records it.
        assertEquals(1000L, eltenixId)
        assertTrue(initialized)

        analytics.customEvent("hidden", mapOf())
        analytics.customEvent("shown", mapOf())
        val codes = sentEvents(stub).map { it.getString("code") }
        assertTrue(codes.containsAll(listOf("di", "ss")))
        assertEquals(hex("SHA-1", "android-1"), sentEvents(stub, "di").first().getString("instanceId"))
        assertEquals(listOf("shown"), sentEvents(stub, "ce").map { it.getString("name") })
    }

    @Test
    fun simpleEventsReachTheBackendWithTheirFields() {
        start()
        analytics.customEvent("shop", mapOf("item" to "sword"))
        analytics.adImpression("net", 0.5, "main", "banner")
        analytics.socialNetworkConnect("vk")
        analytics.socialNetworkPost("vk", "win")
        analytics.referrer(mapOf(DTDReferralProperty.Source to "ads", DTDReferralProperty.Campaign to "spring"))
        analytics.tutorial(1)
        // The second tutorial(1), with the same step, must not send another "tr" event; the count
        // below expects exactly one.
        analytics.tutorial(1)
        val events = sentEvents(stub)
        // first() throws if no event with that code was sent, so a missing event fails the test at
        // this call.
        fun first(code: String) = events.first { it.getString("code") == code }
        assertEquals("sword", first("ce").getJSONObject("parameters").getString("item"))
        assertEquals("net", first("adrv").getString("ad_network"))
        assertEquals("vk", first("sc").getString("socialNetwork"))
        assertEquals("win", first("sp").getString("reason"))
        assertEquals("spring", first("rf").getString("campaign"))
        assertEquals(1, events.count { it.getString("code") == "tr" })
    }

    @Test
    fun levelsBalancesAndCurrencies() {
        start()
        analytics.currencyAccrual("gold", 10, "quest", DTDAccrualType.Earned)
        analytics.currencyAccrual("gems", 3, "shop", DTDAccrualType.Bought)
        analytics.virtualCurrencyPayment("sword", "weapon", 1, mapOf("gold" to 4))
        // The "lu" event is expected to carry what was accrued and spent before it: 10 gold
        // earned, 3 gems bought and 4 gold spent by the virtual payment.
        analytics.levelUp(2, mapOf("gold" to 6L))
        analytics.currentBalance(mapOf("gold" to 6L))
        // Two balance reports with different amounts still must leave exactly one "cb" event in
        // what the stub received.
        analytics.currentBalance(mapOf("gold" to 7L))
        analytics.setCurrentLevel(5)
        var level = 0
        analytics.getCurrentLevel { level = it }
        val events = sentEvents(stub)
        val levelUp = events.first { it.getString("code") == "lu" }
        assertEquals(10L, levelUp.getJSONObject("earned").getLong("gold"))
        assertEquals(3L, levelUp.getJSONObject("bought").getLong("gems"))
        assertEquals(4L, levelUp.getJSONObject("spent").getLong("gold"))
        val accrual = events.first { it.getString("code") == "ca" }
        // Within "ca", amounts are nested by accrual type, then by source, then by currency:
        // earned, then quest, then gold = 10.
        assertEquals(10L, accrual.getJSONObject("earned").getJSONObject("quest").getLong("gold"))
        assertEquals(4, events.first { it.getString("code") == "vp" }.getJSONObject("currentBalance").getInt("gold"))
        assertEquals(1, events.count { it.getString("code") == "cb" })
        assertEquals(5, level)
    }

    @Test
    fun progressionIsSentWithItsDurationOnlyWhenFinishedUnderItsName() {
        start()
        analytics.startProgressionEvent("dungeon", DTDStartProgressionEventParameters("map", 3))
        // "cave" was never started, so finishing it sends nothing. The single "pe" event combines
        // the duration given at finish (42) with the difficulty given at start (3).
        analytics.finishProgressionEvent("cave", DTDFinishProgressionEventParameters(true))
        analytics.finishProgressionEvent("dungeon", DTDFinishProgressionEventParameters(true, duration = 42))
        val progressions = sentEvents(stub, "pe")
        assertEquals(1, progressions.size)
        assertEquals(42, progressions[0].getJSONObject("parameters").getInt("duration"))
        assertEquals(3, progressions[0].getJSONObject("parameters").getInt("difficulty"))
    }

    @Test
    fun usersAndIds() {
        start()
        var deviceId = ""
        var sdkVersion = ""
        analytics.getDeviceId { deviceId = it }
        analytics.getSDKVersion { sdkVersion = it }
        val accountIds = mutableListOf<String>()
        // Before setUserId, the account id must be the SHA-256 hex of the device id. After
        // setUserId("alice") it must be the SHA-256 hex of "alice".
        analytics.getObfuscatedAccountId { accountIds += it }
        analytics.setUserId("alice")
        analytics.getObfuscatedAccountId { accountIds += it }
        // replaceUserId renames "alice" to "bob". getUserId must then give "bob", and getUsersData
        // must map the device id to 1 and "bob" to 0.
        analytics.replaceUserId("alice", "bob")
        var userId = ""
        analytics.getUserId { userId = it }
        // Drains the SDK queue so that the callbacks have written their captured values before
        // they are read.
        awaitQueue()
        assertEquals("bob", userId)
        assertEquals(mapOf(deviceId to 1, "bob" to 0), analytics.getUsersData())
        assertEquals(SdkConstraints.sdkVersion, sdkVersion)
        assertEquals(listOf(hex("SHA-256", deviceId), hex("SHA-256", "alice")), accountIds)
    }

    @Test
    fun trackingOffPurgesAndSendsNothingUntilOnAgain() {
        start()
        analytics.customEvent("before", mapOf())
        // Switching tracking off must send one "ts" event with trackingAllowed false. No "ce" may
        // reach the stub while it is off, including "before", which was queued earlier but not yet
        // sent.
        analytics.setTrackingAvailability(false)
        analytics.customEvent("while off", mapOf())
        awaitQueue()
        assertEquals(listOf(false), sentEvents(stub, "ts").map { it.getBoolean("trackingAllowed") })
        assertTrue(sentEvents(stub, "ce").isEmpty())

        // Switching tracking back on sends a second "ts" event and lets later events through.
        // "before" is not sent again, so "after" is the only custom event.
        analytics.setTrackingAvailability(true)
        analytics.customEvent("after", mapOf())
        assertEquals(listOf(false, true), sentEvents(stub, "ts").map { it.getBoolean("trackingAllowed") })
        assertEquals(listOf("after"), sentEvents(stub, "ce").map { it.getString("name") })
    }

    @Test
    fun aQuickReturnContinuesTheSessionAndOneAfterTheTimeoutStartsANewOne() {
        // The 2100 ms sleeps below are the gap meant to outlast this timeout, while
        // stop-then-restart without a sleep stays inside it.
        start("""{"sessionTimeout": 2}""")
        // setup() brings the activity to resumed, putting the app in the foreground; stop() sends
        // it to the background.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        activity.stop()
        awaitQueue()
        // Restarting within the timeout must keep the one session: there is a single "ss" event,
        // and the custom event carries the same sessionId.
        activity.restart()
        analytics.customEvent("back", mapOf())
        val session = sentEvents(stub, "ss").single().getLong("sessionId")
        assertEquals(session, sentEvents(stub, "ce").single().getLong("sessionId"))

        activity.stop()
        awaitQueue()
        // Restarting after the timeout must open a second session, so the "ss" events must show
        // two distinct sessionIds.
        Thread.sleep(2100)
        activity.restart()
        awaitQueue()
        assertEquals(2, sentEvents(stub, "ss").map { it.getLong("sessionId") }.distinct().size)
    }

    @Test
    fun callsBeforeInitializeAndInvalidNamesSendNothing() {
        // A new AnalyticsProxy used before start() has no initialized SDK, so it only writes the
        // log line checked at the end.
        AnalyticsProxy().customEvent("early", mapOf())
        start()
        // An empty event name is rejected, so no "ce" event at all reaches the stub.
        analytics.customEvent("", mapOf())
        assertTrue(sentEvents(stub, "ce").isEmpty())
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("customEvent method an error has occurred: The SDK is not initialized yet") })
    }
}
