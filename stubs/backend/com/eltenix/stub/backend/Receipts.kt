// Backend stand-in: the real backend can't be had here; this checks a receipt against its
// signature and public key the way the payment verification path does.
package com.eltenix.stub.backend

import org.json.JSONObject
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

internal object Receipts {
    /** Body {"receipt","sig","key","platform"} → {"status": 0|1, "verificationResult": ...}. */
    fun verify(body: JSONObject): JSONObject {
        val reason = try {
            val receipt = body.optString("receipt")
            val key = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.getMimeDecoder().decode(body.optString("key"))))
            val sig = Base64.getMimeDecoder().decode(body.optString("sig"))
            when {
                receipt.isEmpty() -> "no receipt"
                sig.isEmpty() -> "no signature"
                Signature.getInstance("SHA1withRSA").run {
                    initVerify(key)
                    update(receipt.toByteArray(Charsets.UTF_8))
                    verify(sig)
                } -> null
                else -> "signature does not match the receipt"
            }
        } catch (e: Exception) {
            "can't read the key or signature: ${e.javaClass.simpleName}"
        }
        return JSONObject()
            .put("status", if (reason == null) 0 else 1)
            .put("verificationResult", reason ?: "valid")
    }
}
