package com.cyletor.elevation

import java.io.Closeable

// Random-access reads of raw bytes, so the elevation code doesn't depend on
// where the data lives; `FileByteSource` reads from a local file.
interface ByteSource : Closeable {
    /**
     * Returns exactly length bytes starting at offset.
     */
    fun read(offset: Long, length: Int): ByteArray
}
