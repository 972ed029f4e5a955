package com.eltenix.analytics.internal.backend.repository.contentbuilder

import com.eltenix.analytics.internal.datacompression.IDataCompressor

/**
 * The json body is compressed once, when the content is built.
 */
internal class RequestContent(
    json: String,
    override val headers: Map<String, String>,
    dataCompressor: IDataCompressor
) : IRequestContent {

    /**
     * Built eagerly, so compression runs once and every read of content returns the same object.
     * The body starts as UTF-8 bytes marked as uncompressed.
     */
    override val content: IContentData = ContentData(
        dataCompressor,
        json.toByteArray(Charsets.UTF_8),
        ContentData.HEADER_UNCOMPRESSED
    ).getCompressedContent()
}
