/*
 * Implements IDataCompressor by passing the bytes and level straight to Zstd.compress from
 * zstd-jni.
 */
package com.eltenix.analytics.internal.datacompression

import com.github.luben.zstd.Zstd

/**
 * Compresses request bodies with zstd.
 */
internal class ZstdDataCompressor : IDataCompressor {
    override fun compressData(data: ByteArray, level: Int): ByteArray = Zstd.compress(data, level)
}
