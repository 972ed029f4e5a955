/*
 * Takes receipts as raw strings with a signature and public key, while the logic handed over by
 * initialize works on a Receipt.
 */
package com.eltenix.analytics.internal.modues.anticheat

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse

interface IAntiCheatProxy {
    fun initialize(antiCheatLogic: IAntiCheatLogic)
    fun verifyPaymentWithCompletion(receipt: String, signature: String, publicKey: String, completionHandler: (DTDVerifyResponse) -> Unit)
}
