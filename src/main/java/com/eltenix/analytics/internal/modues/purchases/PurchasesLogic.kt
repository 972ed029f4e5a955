/*
 * Builds payment events from the active session id, the user level and the in-progress data, then
 * adds them to the events service. Each event method returns without recording anything while no
 * session is active. The subscription service keeps two marks: the order ids of automatic payments
 * already added, and whether the subscription history was sent. Both restore queries answer with
 * the negation of the history mark.
 */
package com.eltenix.analytics.internal.modues.purchases

import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.domain.events.correncyPayment.AutoPayment
import com.eltenix.analytics.internal.domain.events.correncyPayment.RealCurrencyPayment
import com.eltenix.analytics.internal.domain.events.correncyPayment.SubscriptionHistory
import com.eltenix.analytics.internal.logger.Logger

/**
 * Turns validated payments into events of the active session; without a session nothing is
 * recorded.
 */
internal class PurchasesLogic(servicesFactory: IServicesFactory) : IPurchases {

    /**
     * The services are fetched once, at construction, so the factory must already provide them by
     * then.
     */
    private val eventsService = servicesFactory.getEventsService()
    private val activityService = servicesFactory.getActivityService()
    private val userService = servicesFactory.getUserService()
    private val subscriptionService = servicesFactory.getSubscriptionService()

    /**
     * An order id already sent is not sent again; the mark is stored once the event is added.
     */
    override fun autoPayment(orderId: String, price: Double, productId: String, purchaseToken: String, currencyCode: String, paymentType: Int) {
        // The duplicate check runs before the session check, so a known order id is dropped even
        // when a session is active. An unknown id that arrives with no session is not marked, so
        // it can still be sent later.
        if (subscriptionService.isAutoPurchaseMarked(orderId)) {
            Logger.debug("The auto payment with the orderId [$orderId] is already sent")
            return
        }
        val sessionId = activityService.sessionId ?: return
        val payment = AutoPayment(
            level = userService.userLevel,
            sessionId = sessionId,
            orderId = orderId,
            price = price,
            productId = productId,
            purchaseToken = purchaseToken,
            currencyCode = currencyCode,
            paymentType = paymentType,
            inProgress = userService.getInProgressData()
        )
        eventsService.addEvent(payment)
        // The mark is set only after addEvent; if addEvent throws, the order id stays unmarked.
        subscriptionService.markAutoPurchase(orderId)
    }

    override fun autoPurchaseIsInitialized() {
        Logger.debug("Auto purchases are initialized")
    }

    /**
     * Answers true until the history mark is stored, as subscriptionHistory does; after that it
     * answers false.
     */
    override fun isNeedRestoreHistory(callBack: (Boolean) -> Unit) {
        callBack(!subscriptionService.isHistoryMarked())
    }

    override fun isRestoreTransactionHistoryRequired(block: (Boolean) -> Unit) {
        block(!subscriptionService.isHistoryMarked())
    }

    override fun realCurrencyPayment(orderId: String, price: Double, productId: String, currencyCode: String) =
        payment("rp", orderId, price, productId, currencyCode)

    /**
     * Shared by realCurrencyPayment and subscriptionPayment, with code "rp" or "sbs" telling them
     * apart. Unlike autoPayment, it does no duplicate check by order id.
     */
    private fun payment(code: String, orderId: String, price: Double, productId: String, currencyCode: String) {
        val sessionId = activityService.sessionId ?: return
        val payment = RealCurrencyPayment(
            code = code,
            level = userService.userLevel,
            sessionId = sessionId,
            orderId = orderId,
            price = price,
            productId = productId,
            currencyCode = currencyCode,
            inProgress = userService.getInProgressData()
        )
        eventsService.addEvent(payment)
    }

    /**
     * Once the history is added, the stored mark answers that no restore is needed any more.
     */
    override fun subscriptionHistory(purchaseList: List<String>) {
        val sessionId = activityService.sessionId ?: return
        val history = SubscriptionHistory(
            level = userService.userLevel,
            sessionId = sessionId,
            purchases = purchaseList,
            inProgress = userService.getInProgressData()
        )
        eventsService.addEvent(history)
        subscriptionService.markHistory()
    }

    override fun subscriptionPayment(orderId: String, price: Double, productId: String, currencyCode: String) =
        payment("sbs", orderId, price, productId, currencyCode)
}
