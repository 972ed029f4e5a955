/*
 * Accumulates the parts of one POST; build appends the query string to the URL and passes the
 * content and identifier to Request.
 */
package com.eltenix.analytics.internal.network

import com.eltenix.analytics.internal.backend.repository.contentbuilder.IRequestContent
import java.net.URLEncoder

/**
 * Collects the query parameters (URL-encoded), the content and the request identifier of one POST.
 */
internal class RequestBuilder(private val url: String) : IRequestBuilder {
    private val query = StringBuilder()
    private var content: IRequestContent? = null
    private var requestId: String? = null

    override fun setQueryParam(name: String, value: String) {
        // The first parameter opens the query with '?' unless the URL already has one; later
        // parameters join with '&'. Example: for url "/e?a=1", name b and value "x y", the result
        // is "/e?a=1&b=x+y".
        query.append(if (query.isEmpty() && !url.contains('?')) '?' else '&')
        query.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"))
    }

    override fun setContent(content: IRequestContent) {
        this.content = content
    }

    override fun setRequestIdentifier(id: String) {
        requestId = id
    }

    override fun build(): IRequest = Request(url + query, content, requestId)
}
