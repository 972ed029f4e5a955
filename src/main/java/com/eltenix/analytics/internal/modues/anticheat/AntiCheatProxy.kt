/*
 * Entry point for receipt verification. initialize must run first to supply the logic.
 * verifyPaymentWithCompletion does its work on the anti-cheat queue. With no logic set, it reports
 * an internal error. If any argument fails validation, it reports an invalid receipt. Otherwise it
 * wraps the strings in a Receipt and hands verification and the completion to the logic.
 */
package com.eltenix.analytics.internal.modues.anticheat

import com.eltenix.analytics.external.anticheat.DTDReceiptStatus
import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.Validator

class AntiCheatProxy : IAntiCheatProxy {

    override fun initialize(antiCheatLogic: IAntiCheatLogic) {
        this.antiCheatLogic = antiCheatLogic
    }

    /**
     * Null until initialize runs; it is written on the caller's thread and read on the anti-cheat
     * queue.
     */
    private var antiCheatLogic: IAntiCheatLogic? = null

    private val method = "AntiCheat"
    private val receiptArg = "The receipt name argument value"
    private val signatureArg = "The signature name argument value"
    private val publicKeyArg = "The publicKey name argument value"

    override fun verifyPaymentWithCompletion(receipt: String, signature: String, publicKey: String, completionHandler: (DTDVerifyResponse) -> Unit) {
        QueueManager.runAntiCheatQueue {
            if (antiCheatLogic == null) {
                Logger.error("In the verifyPayment method an error has occurred: The SDK is not initialized yet!")
                completionHandler.invoke(DTDVerifyResponse(DTDReceiptStatus.ReceiptInternalError, null))
                return@runAntiCheatQueue
            }
            // Each check is evaluated before the && with the running result, so all three
            // arguments are always validated even after one fails. For example, an empty receipt
            // and an empty signature are both checked.
            var valid = Validator.notNullOrEmpty(method, receiptArg, receipt)
            valid = Validator.notNullOrEmpty(method, signatureArg, signature) && valid
            valid = Validator.notNullOrEmpty(method, publicKeyArg, publicKey) && valid

            if (!valid) {
                completionHandler.invoke(DTDVerifyResponse(DTDReceiptStatus.ReceiptNotValid, null))
                return@runAntiCheatQueue
            }
            val receiptEntry = Receipt(receipt, signature, publicKey)
            antiCheatLogic?.verifyPaymentWithCompletion(receiptEntry, completionHandler)
        }
    }
}
