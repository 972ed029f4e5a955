/*
 * Declares receipt verification whose result is given to completionHandler instead of being
 * returned.
 */
package com.eltenix.analytics.internal.modues.anticheat

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse

interface IAntiCheatLogic {
    fun verifyPaymentWithCompletion(receipt: Receipt, completionHandler: (DTDVerifyResponse) -> Unit)
}
