package com.eltenix.analytics.internal.modues.anticheat

import com.eltenix.analytics.external.anticheat.DTDReceiptStatus
import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.repository.BackendMessage
import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.logger.Logger

/**
 * Sends a receipt to the backend for verification; the handler always gets an answer, an internal
 * error when the request could not be made.
 */
internal class AntiCheatLogic(private val servicesFactory: IServicesFactory) : IAntiCheatLogic {

    override fun verifyPaymentWithCompletion(receipt: Receipt, completionHandler: (DTDVerifyResponse) -> Unit) {
        // Any exception while building or sending the message becomes ReceiptInternalError.
        val response = try {
            val message = BackendMessage(receipt.toJson(), servicesFactory.getIdentifiers())
            servicesFactory.getBackendRepository().sendVerifyReceipt(servicesFactory.getAppKey(), message)
        } catch (e: Exception) {
            Logger.error("The receipt can't be sent for verification", e)
            DTDVerifyResponse(DTDReceiptStatus.ReceiptInternalError, null)
        }
        // This is called outside the try, so an exception thrown by the handler is not caught and
        // cannot lead to a second answer.
        completionHandler(response)
    }
}
