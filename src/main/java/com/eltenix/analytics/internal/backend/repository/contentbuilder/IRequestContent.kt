package com.eltenix.analytics.internal.backend.repository.contentbuilder

/**
 * Headers and body of one request.
 */
internal interface IRequestContent {
    /**
     * Holds only non-null values; ids that are null get no entry.
     */
    val headers: Map<String, String>
    val content: IContentData
}
