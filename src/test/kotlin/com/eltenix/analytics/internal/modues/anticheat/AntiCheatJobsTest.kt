/*
 * Checks payment receipt verification through the anti-cheat proxy. setUp starts a stub and
 * initializes the SDK. Each test signs a receipt with the instance's RSA key pair and calls
 * verify, which returns the status the completion handler got. verifyRequests counts the
 * verification requests the stub received, showing whether the SDK asked the backend at all.
 */
package com.eltenix.analytics.internal.modues.anticheat

import com.eltenix.analytics.SdkTestSupport
import com.eltenix.analytics.SdkTestSupport.awaitQueue
import com.eltenix.analytics.external.anticheat.DTDReceiptStatus
import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.stub.backend.BackendStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AntiCheatJobsTest {
    private lateinit var stub: BackendStub
    /**
     * A 1024-bit RSA pair made per test instance. The public key is passed as Base64 of its
     * standard X.509 encoding.
     */
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
    private val publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)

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
     * SHA1withRSA over the text's bytes, Base64-encoded. A receipt checked against the signature
     * of a different text ("order 2" against "order 1") therefore does not match.
     */
    private fun sign(text: String) = Signature.getInstance("SHA1withRSA").run {
        initSign(keys.private)
        update(text.toByteArray())
        Base64.getEncoder().encodeToString(sign())
    }

    /** The status the handler got, or null when it was not called. */
    private fun verify(receipt: String, signature: String, key: String = publicKey): DTDReceiptStatus? {
        var status: DTDReceiptStatus? = null
        Core.instance.antiCheatProxy.verifyPaymentWithCompletion(receipt, signature, key) { status = it.receiptStatus }
        // After awaitQueue, a marker task is posted to the anti-cheat queue, and the latch opens
        // when that queue runs it. Status is then read after the handler had its chance to run. If
        // 20 seconds pass first, the wait gives up and null may come back.
        awaitQueue()
        val latch = CountDownLatch(1)
        QueueManager.runAntiCheatQueue { latch.countDown() }
        latch.await(20, TimeUnit.SECONDS)
        return status
    }

    private fun verifyRequests() =
        (0 until stub.received().length()).count { stub.received().getJSONObject(it).getString("path") == "/v2/verify/payment" }

    @Test
    fun theBackendChecksTheSignature() {
        assertEquals(DTDReceiptStatus.ReceiptValid, verify("order 1", sign("order 1")))
        assertEquals(DTDReceiptStatus.ReceiptNotValid, verify("order 2", sign("order 1")))
        assertEquals(2, verifyRequests())
    }

    @Test
    fun aDeadBackendGivesAnInternalError() {
        // The stub is stopped before the call, so the verification request gets no answer, and
        // this must map to ReceiptInternalError.
        stub.stop()
        assertEquals(DTDReceiptStatus.ReceiptInternalError, verify("order 1", sign("order 1")))
    }

    @Test
    fun anEmptyArgumentIsNotValidWithoutARequest() {
        // An empty key gives ReceiptNotValid with zero requests, so the arguments are checked
        // before any call to the backend.
        assertEquals(DTDReceiptStatus.ReceiptNotValid, verify("order 1", sign("order 1"), ""))
        assertEquals(0, verifyRequests())
    }
}
