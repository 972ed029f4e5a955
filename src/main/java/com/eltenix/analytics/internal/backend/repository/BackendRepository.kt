/*
 * Sends the SDK's backend requests and turns each network outcome into a typed result. Every
 * request method takes the same path: it builds a POST to an endpoint made from getBaseUrl(), adds
 * the appId query parameter and a body that contentBuilder produces from the message data and
 * identifiers, then builds and sends the request and maps the Response subtype to a sealed result.
 * Successful bodies go to jsonParser, except for analytics, which ignores the body, and receipt
 * verification, which reads its own JSON. The class keeps no state beyond its three collaborators,
 * and it recomputes endpoints on every call.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.external.anticheat.DTDReceiptStatus
import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.BackendConfig
import com.eltenix.analytics.internal.backend.ConfigErr
import com.eltenix.analytics.internal.backend.ConfigNoConnection
import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.backend.repository.contentbuilder.IContentBuilder
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.network.INetwork
import com.eltenix.analytics.internal.network.IRequest
import com.eltenix.analytics.internal.network.Response
import org.json.JSONObject

internal class BackendRepository(
    private val network: INetwork,
    private val contentBuilder: IContentBuilder,
    private val jsonParser: IJsonParser
): IBackendRepository {
    /**
     * Maps the numeric "status" field of a verification reply. 0 means valid and 1 means not
     * valid. 2 and any other value, for example 7 or -1, become ReceiptServerError, so
     * ReceiptInternalError never comes from here.
     */
    private fun getReceiptStatus(status: Long): DTDReceiptStatus {
        return when(status) {
            0L -> DTDReceiptStatus.ReceiptValid
            1L -> DTDReceiptStatus.ReceiptNotValid
            2L -> DTDReceiptStatus.ReceiptServerError
            else -> DTDReceiptStatus.ReceiptServerError
        }
    }

    /**
     * The `return when` inside the inline also lambda is a non-local return from this method.
     * Every branch yields a value, so the method never falls through past the send.
     */
    override fun requestABTestConfig(appId: String, message: BackendMessage): RemoteConfigSealedClass {
        // The also block sets the query parameter and body on the builder before build() is called
        // in the next block.
        network.post(getAbTestConfigPoint()).also {
            it.setQueryParam("appId", appId)
            it.setContent(contentBuilder.getContent(message.data, message.id))
        }.also { builder ->
            builder.build().send().also {
                // Read, connection and HTTP failures, and also DoNotRetryIdentification, all
                // collapse to RemoteConfigNoConnection. Only response types that none of these
                // branches match become RemoteConfigErr.
                return when (it) {
                    is Response.ResponseDataReadError -> RemoteConfigNoConnection
                    is Response.ResponseConnectionNull -> RemoteConfigNoConnection
                    is Response.ResponseResult -> jsonParser.parseRemoteConfig(it.result)
                    is Response.ResponseError -> {
                        // HTTP failures are logged as "code message" with no throwable before
                        // being reported as no connection.
                        Logger.error(
                            "${it.responseCode} ${it.responseMessage}",
                            null
                        )
                        RemoteConfigNoConnection
                    }
                    is Response.DoNotRetryIdentification -> RemoteConfigNoConnection
                    else -> RemoteConfigErr
                }
            }
        }
    }

    /**
     * This mirrors requestABTestConfig but does not match DoNotRetryIdentification, so that
     * response falls to OfferErr instead of a no-connection result.
     */
    override fun requestABTestOffer(appId: String, message: BackendMessage): AbTestOffer {
        network.post(getAbTestOfferPoint()).also {
            it.setQueryParam("appId", appId)
            it.setContent(contentBuilder.getContent(message.data, message.id))
        }.also { builder ->
            builder.build().send().also {
                return when (it) {
                    is Response.ResponseDataReadError -> RemoteOfferNoConnection
                    is Response.ResponseConnectionNull -> RemoteOfferNoConnection
                    is Response.ResponseResult -> jsonParser.parseAbTestOffer(it.result)
                    is Response.ResponseError -> {
                        Logger.error(
                            "${it.responseCode} ${it.responseMessage}",
                            null
                        )
                        RemoteOfferNoConnection
                    }
                    else -> OfferErr
                }
            }
        }
    }

    /**
     * HTTP errors are not logged here. Instead they keep their code and message in
     * BackendUserDataErrorWithResponse. ResponseConnectionNull has no branch, so it becomes
     * BackendUserDataError rather than a no-connection result.
     */
    override fun requestBackendUserData(appId: String, message: BackendMessage): BackendUserData {
        network.post(getIdentificationPoint()).also {
            it.setQueryParam("appId", appId)
            it.setContent(contentBuilder.getContent(message.data, message.id))
        }.also { builder ->
            builder.build().send().also {
                return when (it) {
                    is Response.ResponseDataReadError -> BackendUserDataNoConnection
                    is Response.ResponseResult -> {
                        jsonParser.parseBackendUserData(it.result)
                    }
                    is Response.DoNotRetryIdentification -> DoNotRetryBackendUserData
                    is Response.ResponseError -> BackendUserDataErrorWithResponse(
                        it.responseCode,
                        it.responseMessage
                    )
                    else -> BackendUserDataError
                }
            }
        }
    }

    /**
     * Same mapping as requestABTestConfig but returning BackendConfig variants. Here
     * DoNotRetryIdentification falls to ConfigErr.
     */
    override fun requestConfig(appId: String, message: BackendMessage): BackendConfig {
        network.post(getConfigEndPoint()).also {
            it.setQueryParam("appId", appId)
            it.setContent(contentBuilder.getContent(message.data, message.id))
        }.also { builder ->
            builder.build().send().also {
                return when (it) {
                    is Response.ResponseDataReadError -> ConfigNoConnection
                    is Response.ResponseConnectionNull -> ConfigNoConnection
                    is Response.ResponseResult -> {
                        jsonParser.parseConfig(it.result)
                    }
                    is Response.ResponseError -> {
                        Logger.error(
                            "${it.responseCode} ${it.responseMessage}",
                            null
                        )
                        ConfigNoConnection
                    }
                    else -> ConfigErr
                }

            }
        }
    }

    /**
     * Any ResponseResult counts as Success whatever its body. Every other outcome yields Error,
     * and only HTTP and read errors are logged with the report id.
     */
    override fun sendAnalytics(
        appId: String,
        message: BackendMessage,
        reportUuid: String
    ): AnalyticsReport {
        network.post(getAnalyticsEndPoint()).also {
            it.setQueryParam("appId", appId)
            it.setContent(contentBuilder.getContent(message.data, message.id))
            // Only analytics requests carry a request identifier. The same reportUuid appears in
            // the failure logs, which lets a report be matched to its request.
            it.setRequestIdentifier(reportUuid)
        }.also { builder ->
            builder.build().send().also {
                return when (it) {
                    is Response.ResponseResult -> {
                        AnalyticsReport.Success
                    }
                    is Response.ResponseError -> {
                        Logger.error("Failed to send Report [$reportUuid] with status code: ${it.responseCode} ${it.responseMessage}", null)

                        AnalyticsReport.Error
                    }
                    is Response.ResponseDataReadError -> {
                        Logger.error("Report [$reportUuid] submission failed: ${it.message}")
                        AnalyticsReport.Error
                    }
                    else -> AnalyticsReport.Error
                }
            }
        }
    }

    /**
     * Unlike the other methods, this one builds the request before the try block. Only exceptions
     * thrown while sending or reading the reply JSON are caught, and they turn into
     * ReceiptInternalError.
     */
    override fun sendVerifyReceipt(appId: String, message: BackendMessage): DTDVerifyResponse {
        val request: IRequest = network.post(getVerifyPaymentEndPoint()).also {
            it.setQueryParam("appId", appId)
            it.setContent(contentBuilder.getContent(message.data, message.id))
        }.build()
        try {
            return request.send().run {
                when (this) {
                    is Response.ResponseResult -> {
                        JSONObject(this.result).run {
                            // getLong throws a JSONException when "status" is absent or not
                            // numeric. The outer catch turns that into ReceiptInternalError.
                            val statusCode = this.getLong("status")
                            // A missing or JSON-null verificationResult becomes an empty string.
                            // For example, {"status":0} gives (ReceiptValid, "").
                            val verificationResult = if (this.isNull("verificationResult")) ""
                            else this.getString("verificationResult")

                            DTDVerifyResponse(
                                getReceiptStatus(statusCode),
                                verificationResult
                            ).also {
                                Logger.info("[Backend Module] Receipt verification result: \n\t$it", null)
                            }
                        }
                    }
                    is Response.ResponseError -> {
                        // An HTTP error is treated as a server-side failure with no verification
                        // result.
                        Logger.error("[Backend Module] Failed to send receipt, status code: ${this.responseCode}", null)
                        DTDVerifyResponse(DTDReceiptStatus.ReceiptServerError, null)
                    }
                    else -> {
                        Logger.error("[Backend Module] Failed to send receipt")
                        DTDVerifyResponse(DTDReceiptStatus.ReceiptInternalError, null)
                    }
                }
            }
        } catch (ex: Exception) {
            Logger.error("[Backend Module] Can't build request for verification of receipt. Error:", ex)
            return DTDVerifyResponse(DTDReceiptStatus.ReceiptInternalError, null)
        }
    }

    /**
     * The host is TEST_PROXY_URL when non-empty, otherwise the built-in gateway. TEST_CUSTOM_URL
     * is appended when non-empty. For example, with no proxy and a custom path "/qa", the config
     * endpoint becomes the gateway + "/qa/v2/analytics/config".
     */
    private fun getBaseUrl(): String {
        val host = (if (API.TEST_PROXY_URL.isNotEmpty()) API.TEST_PROXY_URL else "https://gateway.stats.example")
        val path = if (API.TEST_CUSTOM_URL.isNotEmpty()) API.TEST_CUSTOM_URL else ""
        return host + path
    }

    /**
     * Each endpoint is rebuilt from getBaseUrl() on every request, so the API test fields are read at
     * send time.
     */
    private fun getConfigEndPoint(): String {
        return getBaseUrl() + "/v2/analytics/config"
    }

    private fun getAnalyticsEndPoint(): String {
        return getBaseUrl() + "/v2/analytics/report"
    }

    private fun getIdentificationPoint(): String {
        return getBaseUrl() + "/v2/analytics/identification"
    }

    private fun getAbTestConfigPoint(): String {
        return getBaseUrl() + "/v2/remoteconfig/get"
    }

    /**
     * The offer and config endpoints share the remoteconfig prefix and differ only in the last
     * segment.
     */
    private fun getAbTestOfferPoint(): String {
        return getBaseUrl() + "/v2/remoteconfig/offer"
    }

    private fun getVerifyPaymentEndPoint(): String {
        return getBaseUrl() + "/v2/verify/payment"
    }
}
