package com.eltenix.analytics.internal.network

/**
 * Starts a request to the backend; the returned builder collects its parts.
 */
internal interface INetwork {
    /**
     * In Network, each call returns a new builder.
     */
    fun post(url: String): IRequestBuilder
}
