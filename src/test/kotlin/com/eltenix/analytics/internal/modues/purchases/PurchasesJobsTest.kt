/*
 * Checks the purchases proxy. Each payment call must reach the stub as one event carrying its
 * fields, and a repeated autoPayment must not be sent twice. The history flow must report that a
 * restore is needed until a subscription history has been sent. setUp gives every test a new stub
 * and an initialized SDK.
 */
package com.eltenix.analytics.internal.modues.purchases

import com.eltenix.analytics.SdkTestSupport
import com.eltenix.analytics.SdkTestSupport.awaitQueue
import com.eltenix.analytics.SdkTestSupport.sentEvents
import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.core.Core
import com.eltenix.stub.backend.BackendStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PurchasesJobsTest {
    private lateinit var stub: BackendStub
    private val purchases get() = Core.instance.purchasesProxy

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

    @Test
    fun paymentsReachTheBackendAndAnAutoPaymentOnlyOnce() {
        purchases.realCurrencyPayment("o1", 1.5, "gems", "USD")
        purchases.subscriptionPayment("o2", 4.0, "vip", "EUR")
        // Both autoPayment calls use order id "o3", and exactly one "ap" event must result;
        // single() fails on zero events or on two.
        purchases.autoPayment("o3", 2.0, "coins", "token", "USD", 0)
        purchases.autoPayment("o3", 2.0, "coins", "token", "USD", 0)
        val events = sentEvents(stub)
        fun sent(code: String) = events.filter { it.getString("code") == code }
        assertEquals("gems", sent("rp").single().getString("productId"))
        assertEquals("EUR", sent("sbs").single().getString("currencyCode"))
        assertEquals("token", sent("ap").single().getString("purchaseToken"))
    }

    @Test
    fun historyIsSentAndThenNoLongerNeeded() {
        val answers = mutableListOf<Boolean>()
        // Both callbacks append to one list, read after awaitQueue. The expected [true, false]
        // means a restore was needed before the history was sent and is not needed after.
        purchases.isRestoreTransactionHistoryRequired { answers.add(it) }
        // The history entry is a raw JSON string, and its orderId must appear in the purchases
        // array of the "sbsr" event.
        purchases.subscriptionHistory(listOf("""{"orderId": "o4"}"""))
        purchases.isNeedRestoreHistory { answers.add(it) }
        awaitQueue()
        assertEquals(listOf(true, false), answers)
        val history = sentEvents(stub, "sbsr").single()
        assertEquals("o4", history.getJSONArray("purchases").getJSONObject(0).getString("orderId"))
    }
}
