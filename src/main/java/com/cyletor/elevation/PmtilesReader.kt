/*
 * Reads single tiles from a PMTiles v3 archive by byte ranges of a ByteSource. Construction checks
 * and parses the header and decodes the root directory, throwing IOException on a wrong magic or
 * version. tile maps (z, x, y) to an id with tileId, then descends through leaf directories until
 * an entry with a run length covers that id. Only the root is kept, so leaves are read and decoded
 * again on each lookup.
 */
package com.cyletor.elevation

import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.GZIPInputStream

// Reads tiles from a PMTiles v3 archive through a ByteSource: the header and
// root directory once, then, where needed, a leaf directory for each tile.
class PmtilesReader(private val source: ByteSource) : Closeable {

    class Header(
        val rootOffset: Long, val rootLength: Long, val leafOffset: Long, val tileDataOffset: Long,
        val internalCompression: Int, val tileCompression: Int, val maxZoom: Int,
        val minLon: Double, val minLat: Double, val maxLon: Double, val maxLat: Double,
    )

    /**
     * A run length above zero marks tiles tileId to tileId + runLength - 1 sharing one blob; zero
     * marks a leaf directory.
     */
    private class Entry(val tileId: Long, val offset: Long, val length: Long, val runLength: Long)

    val header: Header = source.read(0, 127).let { b ->
        if (String(b, 0, 7, Charsets.US_ASCII) != "PMTiles" || b[7].toInt() != 3) {
            throw IOException("not a PMTiles v3 archive")
        }
        val buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        Header(
            buf.getLong(8), buf.getLong(16), buf.getLong(40), buf.getLong(56),
            b[97].toInt(), b[98].toInt(), b[101].toInt() and 0xFF,
            buf.getInt(102) / 1e7, buf.getInt(106) / 1e7, buf.getInt(110) / 1e7, buf.getInt(114) / 1e7,
        )
    }

    /**
     * Must follow header, as directory reads header.internalCompression.
     */
    private val root = directory(header.rootOffset, header.rootLength)

    /** The tile's decompressed bytes, or null when the archive lacks it or (x, y) is off the grid. */
    fun tile(z: Int, x: Int, y: Int): ByteArray? {
        if (x !in 0 until (1 shl z) || y !in 0 until (1 shl z)) return null
        val id = tileId(z, x, y)
        var entries = root
        while (true) {
            // Ids ascend within a directory, so the last one not above id is the only candidate.
            val entry = entries.lastOrNull { it.tileId <= id } ?: return null
            if (entry.runLength > 0) {
                // An entry at id 10 with run length 3 covers 10 to 12, so id 13 is missing.
                if (id >= entry.tileId + entry.runLength) return null
                val bytes = source.read(header.tileDataOffset + entry.offset, entry.length.toInt())
                return decompress(bytes, header.tileCompression)
            }
            entries = directory(header.leafOffset + entry.offset, entry.length)
        }
    }

    private fun directory(offset: Long, length: Long): List<Entry> {
        val buf = ByteBuffer.wrap(decompress(source.read(offset, length.toInt()), header.internalCompression))
        fun varint(): Long {
            var value = 0L
            var shift = 0
            while (true) {
                val b = buf.get().toInt()
                value = value or ((b and 0x7F).toLong() shl shift)
                if (b and 0x80 == 0) return value
                shift += 7
            }
        }
        val n = varint().toInt()
        var last = 0L
        // Ids are stored as deltas, and the columns come in the order ids, run lengths, lengths,
        // offsets.
        val ids = LongArray(n) { last += varint(); last }
        val runs = LongArray(n) { varint() }
        val lengths = LongArray(n) { varint() }
        val offsets = LongArray(n)
        for (i in 0 until n) {
            val v = varint()
            // Zero means right after the previous entry, e.g. offset 100 and length 50 give 150;
            // otherwise the stored value is one more than the offset.
            offsets[i] = if (v == 0L && i > 0) offsets[i - 1] + lengths[i - 1] else v - 1
        }
        return List(n) { Entry(ids[it], offsets[it], lengths[it], runs[it]) }
    }

    private fun decompress(bytes: ByteArray, compression: Int): ByteArray = when (compression) {
        1 -> bytes
        2 -> GZIPInputStream(bytes.inputStream()).use { it.readBytes() }
        else -> throw IOException("unsupported PMTiles compression $compression")
    }

    override fun close() = source.close()
}

// The PMTiles tile id: the tiles of all lower zooms, then the position on the zoom's Hilbert curve.
internal fun tileId(z: Int, x: Int, y: Int): Long {
    val n = 1L shl z
    // Tiles of all lower zooms, (4^z - 1) / 3, e.g. 5 for z = 2.
    var id = (n * n - 1) / 3
    var tx = x.toLong()
    var ty = y.toLong()
    var s = n / 2
    while (s > 0) {
        val rx = if (tx and s != 0L) 1L else 0L
        val ry = if (ty and s != 0L) 1L else 0L
        // Trace z = 2, (1, 0): at s = 2 the quadrant is (0, 0), which adds 0 and swaps to (0, 1);
        // at s = 1 it adds 1, so the id is 6.
        id += s * s * ((3 * rx) xor ry)
        if (ry == 0L) {
            if (rx == 1L) {
                tx = n - 1 - tx
                ty = n - 1 - ty
            }
            tx = ty.also { ty = tx }
        }
        s /= 2
    }
    return id
}
