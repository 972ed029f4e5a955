package com.eltenix.analytics.internal.backend.repository.contentbuilder

/**
 * A request body with its content type; exceptionMessage is set once a step has failed.
 */
internal interface IContentData {
    val data: ByteArray
    val contentType: String
    val exceptionMessage: String?
    fun getCompressedContent(): IContentData
    fun getEncryptionContent(): IContentData
}
