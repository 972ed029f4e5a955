/*
 * Builds a request's headers and body from JSON text and the Identifiers.
 */
package com.eltenix.analytics.internal.backend.repository.contentbuilder

import com.eltenix.analytics.internal.backend.Identifiers

internal interface IContentBuilder {
    fun getContent(json: String, ids: Identifiers): IRequestContent
}
