/*
 * Carries a request payload and its content type through transformation steps that change this
 * object and return it, so the steps can be chained. When a step fails, it stores a message in
 * exceptionMessage. After that, every step returns the object unchanged, so the first error is
 * kept and the payload stays as it was before the failing step.
 */
package com.eltenix.analytics.internal.backend.repository.contentbuilder

import com.eltenix.analytics.internal.datacompression.IDataCompressor

internal class ContentData(
    private val dataCompressor: IDataCompressor,
    override var data: ByteArray,
    override var contentType: String
) : IContentData {

    override var exceptionMessage: String? = null
        private set

    override fun getCompressedContent(): ContentData {
        if (exceptionMessage != null) {
            return this
        }
        runCatching {
            // If compressData throws, contentType and data both stay unchanged, because they are
            // only assigned after it returns.
            val compressedData = dataCompressor.compressData(data, COMPRESSION_LEVEL)
            contentType = HEADER_COMPRESSED_ZSTD
            debugCompressionLog(data, compressedData)
            data = compressedData
        }.onFailure {
            exceptionMessage = COMPRESSION_FAILED
            // The message becomes the fixed text, then a colon, a newline, a tab and the
            // exception's message; if the exception has no message, only the fixed text is kept.
            it.message?.also { message -> exceptionMessage += ":\n\t$message" }
        }
        return this
    }

    // The payload is left as is; only the content type is set.
    override fun getEncryptionContent(): ContentData {
        if (exceptionMessage != null) {
            return this
        }
        runCatching {
            contentType = HEADER_UNCOMPRESSED
        }.onFailure {
            exceptionMessage = ENCRYPTION_FAILED
            it.message?.also { message -> exceptionMessage += ":\n\t$message" }
        }
        return this
    }

    private fun debugCompressionLog(notCompressed: ByteArray, compressed: ByteArray) {}

    internal companion object {
        const val HEADER_UNCOMPRESSED = "application/json"
        const val HEADER_COMPRESSED_ZSTD = "application/zstd"
        const val HEADER_COMPRESSED_ENCRYPT = "application/json"
        const val COMPRESSION_FAILED = "Failed to compress JSON object"
        const val COMPRESSION_LEVEL = 4
        const val ENCRYPTION_FAILED = "Failed to encrypt JSON object"
    }
}
