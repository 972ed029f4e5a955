package com.eltenix.analytics.external.anticheat

/**
 * Outcome of a receipt verification.
 */
public enum class DTDReceiptStatus {
    /**
     * DTDVerifyResponse carries one of these together with the backend's text, if it gave any.
     */
    ReceiptValid,
    ReceiptNotValid,
    ReceiptServerError,
    ReceiptInternalError
}
