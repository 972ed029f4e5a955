/*
 * Guards purchase tracking calls before they reach the purchases logic supplied through
 * initialize. Every public method except initialize runs its work inside QueueManager.runIncoming.
 * Payment and history calls log an error while no logic is set. Otherwise they validate their
 * arguments through ValidatorRules, drop the call if the result is null or its event key is
 * excluded, and forward the validated values.
 */
package com.eltenix.analytics.internal.modues.purchases

import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class PurchasesProxy : IPurchasesProxy {

    /**
     * Stays null until initialize is called. Each queued block reads it when the block runs, not
     * when the call is made.
     */
    private var purchasesLogic : IPurchases? = null

    override fun autoPayment(orderId: String, price: Double, productId: String, purchaseToken: String, currencyCode: String, paymentType: Int) {
        QueueManager.runIncoming {
            if(purchasesLogic == null) validateInitialization("autoPayment")
            else {
                // For example, paymentType 0 gives "AutoPurchasePayment", and any other value,
                // such as 1 or -1, gives "AutoSubscriptionPayment".
                val op =
                    if (paymentType == 0) "AutoPurchasePayment"
                    else "AutoSubscriptionPayment"
                // A null result from the validator means the payment is dropped without being
                // forwarded.
                val data = ValidatorRules.validatePayment(op, orderId, price, productId, currencyCode)
                // purchaseToken and paymentType bypass validation and are passed through
                // unchanged.
                if(data != null && !Validator.isExcluded("ap", null)) purchasesLogic?.autoPayment(data.orderId, data.price, data.productId, purchaseToken, data.currencyCode, paymentType)
            }
        }
    }

    override fun autoPurchaseIsInitialized() {
        // When no logic is set, this does nothing and logs nothing.
        QueueManager.runIncoming { purchasesLogic?.autoPurchaseIsInitialized() }
    }

    override fun initialize(purchasesLogic: IPurchases) {
        // This assignment is not queued, so it applies at once.
        this.purchasesLogic = purchasesLogic
    }

    override fun isNeedRestoreHistory(callBack: (Boolean) -> Unit) {
        // With no logic set, the caller still gets false, but no error is logged.
        QueueManager.runIncoming { purchasesLogic?.isNeedRestoreHistory(callBack) ?: callBack(false) }
    }

    override fun isRestoreTransactionHistoryRequired(block: (Boolean) -> Unit) {
        // With no logic set, the block gets false first and then the initialization error is
        // logged.
        QueueManager.runIncoming { purchasesLogic?.isRestoreTransactionHistoryRequired(block) ?: block(false).apply { validateInitialization("isRestoreTransactionHistoryRequired") } }
    }

    override fun realCurrencyPayment(orderId: String, price: Double, productId: String, currencyCode: String) {
        QueueManager.runIncoming {
            if(purchasesLogic == null) validateInitialization("realCurrencyPayment")
            else {
                val data = ValidatorRules.validatePayment("RealCurrencyPayment", orderId, price, productId, currencyCode)
                if(data != null && !Validator.isExcluded("rp", null)) purchasesLogic?.realCurrencyPayment(data.orderId, data.price, data.productId, data.currencyCode)
            }
        }
    }

    override fun subscriptionHistory(purchaseList: List<String>) {
        QueueManager.runIncoming {
            if(purchasesLogic == null) validateInitialization("subscriptionHistory")
            else {
                val data = ValidatorRules.validateSubscriptionHistory(purchaseList)
                // The validated entries are converted back to strings before forwarding.
                if(data != null && !Validator.isExcluded("sbsr", null)) purchasesLogic?.subscriptionHistory(data.map { it.toString() })
            }
        }
    }

    override fun subscriptionPayment(orderId: String, price: Double, productId: String, currencyCode: String) {
        QueueManager.runIncoming {
            if(purchasesLogic == null) validateInitialization("subscriptionPayment")
            else {
                val data = ValidatorRules.validatePayment("SubscriptionPayment", orderId, price, productId, currencyCode)
                if(data != null && !Validator.isExcluded("sbs", null)) purchasesLogic?.subscriptionPayment(data.orderId, data.price, data.productId, data.currencyCode)
            }
        }
    }

    private fun validateInitialization(methodName: String) {
        Logger.error("In the $methodName method an error has occurred: The SDK is not initialized yet!", null)
    }
}
