/*
 * Holds a payment receipt, its signature, its public key and its platform, and turns them into a
 * JSON string.
 */
package com.eltenix.analytics.internal.modues.anticheat

import com.eltenix.analytics.internal.logger.Logger

import org.json.JSONException
import org.json.JSONObject

data class Receipt(
        val receipt: String = "",
        val signature: String = "",
        val publicKey: String = "",
        val platform: String = "android"
) {

        /**
         * Combines all four constructor fields with multiplier 31, the same fields that the
         * generated equals compares.
         */
        override fun hashCode(): Int {
                var result = receipt.hashCode()
                result = 31 * result + signature.hashCode()
                result = 31 * result + publicKey.hashCode()
                result = 31 * result + platform.hashCode()
                return result
        }

        fun toJson(): String {
                return try {
                        val json = JSONObject()
                        json.put("receipt", receipt)
                        // The signature and public key are written under the short keys sig and
                        // key.
                        json.put("sig", signature)
                        json.put("key", publicKey)
                        json.put("platform", platform)
                        json.toString()
                } catch (e: JSONException) {
                        Logger.error("", e)
                        return ""
                }
        }
}
