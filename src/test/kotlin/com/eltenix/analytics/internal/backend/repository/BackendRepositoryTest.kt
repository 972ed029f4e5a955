/*
 * Tests BackendRepository against a BackendStub that is started fresh for each test. It covers
 * every request type: config, user data, analytics report, remote config, offer and receipt
 * verification. setUp writes SETTINGS to a temp file and points API.TEST_PROXY_URL at the stub;
 * tearDown stops the stub and resets the URL. The expected values in the assertions come from
 * SETTINGS, so a change to one must be mirrored in the other. A separate test feeds malformed text
 * straight to JsonParser.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.external.anticheat.DTDReceiptStatus
import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.ConfigErr
import com.eltenix.analytics.internal.backend.ConfigNoConnection
import com.eltenix.analytics.internal.backend.ConfigSuccess
import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.backend.repository.contentbuilder.ContentBuilder
import com.eltenix.analytics.internal.datacompression.ZstdDataCompressor
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment
import com.eltenix.analytics.internal.network.Network
import com.eltenix.stub.backend.BackendStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class BackendRepositoryTest {
    /**
     * Built from real collaborators rather than mocks, so every call is encoded, sent to the stub
     * and parsed.
     */
    private val repository = BackendRepository(Network(), ContentBuilder(ZstdDataCompressor()), JsonParser())
    /**
     * The user id holds a non-ASCII character. The report check expects it to arrive unchanged in
     * the UserId header.
     */
    private val ids = Identifiers(deviceId = "device-1", userId = "user ü")
    private lateinit var stub: BackendStub

    private fun message(data: String = "{}") = BackendMessage(data, ids)

    @Before
    fun setUp() {
        val settings = File.createTempFile("backend", ".json").apply { deleteOnExit(); writeText(SETTINGS) }
        stub = BackendStub(settings, 0).apply { start() }
        API.TEST_PROXY_URL = stub.baseUrl
    }

    @After
    fun tearDown() {
        stub.stop()
        API.TEST_PROXY_URL = ""
    }

    @Test
    fun getsEachAnswerFromTheBackend() {
        // Only eventsCountToSend = 5 is set in the config block of SETTINGS. Every other
        // ConfigEntry field is expected to keep its default.
        assertEquals(ConfigSuccess(ConfigEntry(eventsCountToSend = 5)), repository.requestConfig(APP, message()))
        val backendIds = repository.requestBackendUserData(APP, message()) as SummaryBackendData
        // SETTINGS defines no ids, yet the test expects 1000 for both.
        assertEquals(listOf(1000L, 1000L), listOf(backendIds.userIdentifications.eltenixId, backendIds.userIdentifications.crossPlatformEltenixId))
        assertEquals(UserData(isNewUser = true, paymentsSum = 2.5), backendIds.userData)

        // The uuid is given both inside the body and as the third argument. The stub's record of
        // the request is then read back to check the body and the headers.
        assertEquals(AnalyticsReport.Success, repository.sendAnalytics(APP, message("""{"uuid":"r-1","events":[]}"""), "r-1"))
        val received = stub.received()
        val report = (0 until received.length()).map { received.getJSONObject(it) }.single { it.getString("path") == "/v2/analytics/report" }
        assertEquals("r-1", report.getJSONObject("body").getString("uuid"))
        assertEquals("user ü", report.getJSONObject("headers").getString("UserId"))

        val remote = repository.requestABTestConfig(APP, message()) as RemoteConfig
        assertEquals(listOf(3L, 2L), listOf(remote.remoteVersion, remote.experimentsVersion))
        assertEquals(mapOf("coins" to 100), remote.parameters.parameters)
        assertEquals(UserProperties("DE"), remote.userProperties)
        // The experiment's conditions and groups objects are expected back as JSON strings, with
        // groups becoming the parameters field.
        val experiment = AbTestsExperiment(experimentId = 7, creationDate = 1, updateDate = 2, completionDate = null,
            isTesting = true, parameters = """{"A":{"coins":200}}""", conditions = """{"country":"DE"}""")
        assertEquals(listOf(experiment), remote.abExperiments)
        // The offer asks about experiment 7, and the answer is expected to assign group A, its
        // only group in SETTINGS.
        assertEquals(RemoteOffer(listOf(InvolvedExperiment(7, "A"))), repository.requestABTestOffer(APP, message("""{"experiments":[7]}""")))

        // A fresh RSA key pair signs the receipt text, and the signature and public key are sent
        // Base64-encoded. A signature made over different text must come back ReceiptNotValid.
        val keys = KeyPairGenerator.getInstance("RSA").genKeyPair()
        fun sign(text: String) = Signature.getInstance("SHA1withRSA").run { initSign(keys.private); update(text.toByteArray()); sign() }
        fun verify(sig: ByteArray) = repository.sendVerifyReceipt(APP, message(JSONObject().put("receipt", "order-1")
            .put("sig", Base64.getEncoder().encodeToString(sig)).put("key", Base64.getEncoder().encodeToString(keys.public.encoded))
            .toString())).receiptStatus
        assertEquals(DTDReceiptStatus.ReceiptValid, verify(sign("order-1")))
        assertEquals(DTDReceiptStatus.ReceiptNotValid, verify(sign("order-2")))
    }

    @Test
    fun mapsAnHttpErrorAndAStoppedBackendPerRequest() {
        fun answers(appId: String) = listOf(
            repository.requestConfig(appId, message()), repository.requestBackendUserData(appId, message()),
            repository.sendAnalytics(appId, message(), "r-1"), repository.requestABTestConfig(appId, message()),
            repository.requestABTestOffer(appId, message()), repository.sendVerifyReceipt(appId, message())
        )
        // With an unknown app id, each request maps the failure its own way. User data keeps the
        // 403 status and message. Config, remote config and offer report no connection, and
        // receipt verification reports a server error.
        assertEquals(listOf(ConfigNoConnection, BackendUserDataErrorWithResponse(403, "Forbidden"), AnalyticsReport.Error,
            RemoteConfigNoConnection, RemoteOfferNoConnection, DTDVerifyResponse(DTDReceiptStatus.ReceiptServerError, null)),
            answers("unknown-app"))
        // Once the stub is stopped, nothing answers, and user data and receipt verification turn
        // into their plain error and internal-error results.
        stub.stop()
        assertEquals(listOf(ConfigNoConnection, BackendUserDataError, AnalyticsReport.Error, RemoteConfigNoConnection,
            RemoteOfferNoConnection, DTDVerifyResponse(DTDReceiptStatus.ReceiptInternalError, null)), answers(APP))
    }

    @Test
    fun malformedAnswersGiveTheErrResults() {
        val parser = JsonParser()
        // Each parser method gets text it cannot use: HTML, an id of the wrong type, an array
        // instead of an object, and cut-off JSON.
        assertEquals(listOf(ConfigErr, BackendUserDataError, RemoteConfigErr, OfferErr), listOf(parser.parseConfig("<html>"),
            parser.parseBackendUserData("{\"eltenixId\":\"x\"}"), parser.parseRemoteConfig("[]"), parser.parseAbTestOffer("{")))
    }

    private companion object {
        const val APP = "app-1"
        const val SETTINGS = """{"appKeys": ["app-1"], "config": {"eventsCountToSend": 5},
            "userData": {"isNewUser": true, "paymentsSum": 2.5},
            "remoteConfig": {"remoteVersion": 3, "parameters": {"coins": 100}, "experimentsVersion": 2,
                "userProperties": {"country": "DE"},
                "experiments": [{"id": 7, "creationDate": 1, "updateDate": 2, "completionDate": null, "isTesting": true,
                    "conditions": {"country": "DE"}, "groups": {"A": {"coins": 200}}}]}}"""
    }
}
