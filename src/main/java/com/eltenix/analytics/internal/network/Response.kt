package com.eltenix.analytics.internal.network

/**
 * Outcome of one sent request.
 */
internal sealed class Response {
    /** The body of a successful answer. */
    data class ResponseResult(val result: String) : Response()

    /** The backend answered with an HTTP error. */
    data class ResponseError(val responseCode: Int, val responseMessage: String?) : Response()

    /** The answer could not be read. */
    data class ResponseDataReadError(val message: String?) : Response()

    /** No connection could be opened. */
    object ResponseConnectionNull : Response()

    /** The backend asked not to retry the identification request. */
    object DoNotRetryIdentification : Response()
}
