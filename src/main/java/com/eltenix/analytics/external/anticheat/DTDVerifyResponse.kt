package com.eltenix.analytics.external.anticheat

/**
 * Answer to a receipt verification; [verificationResult] is the backend's text, when it gave one.
 */
public data class DTDVerifyResponse(
    val receiptStatus: DTDReceiptStatus,
    val verificationResult: String?
)
