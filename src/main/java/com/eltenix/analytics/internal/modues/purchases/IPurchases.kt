/*
 * Declares the payment calls: automatic, real-currency and subscription payments, subscription
 * history, and two queries that answer through a callback whether the transaction history still
 * needs restoring.
 */
package com.eltenix.analytics.internal.modues.purchases

internal interface IPurchases {
    fun autoPayment(orderId: String, price: Double, productId: String, purchaseToken: String, currencyCode: String, paymentType: Int)
    fun autoPurchaseIsInitialized()
    fun isNeedRestoreHistory(callBack: (Boolean) -> Unit)
    fun isRestoreTransactionHistoryRequired(block: (Boolean) -> Unit)
    fun realCurrencyPayment(orderId: String, price: Double, productId: String, currencyCode: String)
    fun subscriptionHistory(purchaseList: List<String>)
    fun subscriptionPayment(orderId: String, price: Double, productId: String, currencyCode: String)
}
