/*
 * Collects a request's query parameters, content and identifier until build turns them into an
 * IRequest.
 */
package com.eltenix.analytics.internal.network

import com.eltenix.analytics.internal.backend.repository.contentbuilder.IRequestContent

internal interface IRequestBuilder {
    fun setQueryParam(name: String, value: String)
    fun setContent(content: IRequestContent)
    fun setRequestIdentifier(id: String)
    fun build(): IRequest
}
