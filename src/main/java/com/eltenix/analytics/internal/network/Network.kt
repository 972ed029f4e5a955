package com.eltenix.analytics.internal.network

/**
 * Backend requests over HttpURLConnection.
 */
internal class Network : INetwork {
    /**
     * Keeps no state. Every URL gets its own RequestBuilder.
     */
    override fun post(url: String): IRequestBuilder = RequestBuilder(url)
}
