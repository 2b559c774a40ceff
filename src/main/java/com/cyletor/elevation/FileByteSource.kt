package com.cyletor.elevation

import java.io.File
import java.io.RandomAccessFile

// Local-file ByteSource. RandomAccessFile seek+read isn't safe for concurrent
// callers, so reads are serialized.
class FileByteSource(file: File) : ByteSource {
    private val raf = RandomAccessFile(file, "r")
    @Synchronized
    override fun read(offset: Long, length: Int): ByteArray {
        val buf = ByteArray(length)
        raf.seek(offset)
        // readFully throws if the file ends before length bytes are read.
        raf.readFully(buf)
        return buf
    }
    override fun close() = raf.close()
}
