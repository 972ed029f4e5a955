/*
 * Sends a single POST and maps the result onto Response. An IOException while opening or writing
 * gives ResponseConnectionNull. A 2xx status gives the body as UTF-8 text, any other status gives
 * ResponseError, and an IOException while reading gives ResponseDataReadError. The connection is
 * disconnected once the answer has been read or reading has failed.
 */
package com.eltenix.analytics.internal.network

import android.util.Base64
import com.eltenix.analytics.internal.backend.repository.contentbuilder.IRequestContent
import com.eltenix.analytics.internal.logger.Logger
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * One POST: the content's headers (id values base64 encoded when X-Id-Encoding says so), its
 * body with its content type, and the request identifier as X-Request-Id.
 */
internal class Request(
    private val url: String,
    private val requestContent: IRequestContent?,
    private val requestId: String?
) : IRequest {

    override fun send(): Response {
        val connection = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                // Each value goes through headerValue, so when X-Id-Encoding is base64 every other
                // header is sent encoded, while X-Id-Encoding itself stays plain.
                requestContent?.headers?.forEach { (name, value) -> setRequestProperty(name, headerValue(name, value)) }
                requestId?.let { setRequestProperty(HEADER_REQUEST_ID, it) }
                requestContent?.content?.let { body ->
                    setRequestProperty("Content-Type", body.contentType)
                    doOutput = true
                    // The body is written inside the try, so a write failure also yields
                    // ResponseConnectionNull. Without content, no body is written and doOutput
                    // stays unset.
                    outputStream.use { it.write(body.data) }
                }
            }
        } catch (e: IOException) {
            Logger.error("[Network] Can't connect to $url", e)
            return Response.ResponseConnectionNull
        }
        return try {
            val code = connection.responseCode
            if (code in 200..299) {
                Response.ResponseResult(connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
            } else {
                Response.ResponseError(code, connection.responseMessage)
            }
        } catch (e: IOException) {
            Logger.error("[Network] Can't read the answer of $url", e)
            Response.ResponseDataReadError(e.message)
        } finally {
            connection.disconnect()
        }
    }

    private fun headerValue(name: String, value: String): String =
        if (name != HEADER_ID_ENCODING && requestContent?.headers?.get(HEADER_ID_ENCODING) == "base64") {
            Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        } else {
            value
        }

    private companion object {
        const val TIMEOUT_MS = 10_000
        const val HEADER_ID_ENCODING = "X-Id-Encoding"
        const val HEADER_REQUEST_ID = "X-Request-Id"
    }
}
