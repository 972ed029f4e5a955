package com.eltenix.analytics.internal.datacompression

/**
 * Compresses request bodies before they are posted.
 */
internal interface IDataCompressor {
    /**
     * level is passed straight through, so the valid range depends on the implementation.
     */
    fun compressData(data: ByteArray, level: Int): ByteArray
}
