package com.cyletor.elevation

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

/**
 * An [ElevationService] backed by an offline PMTiles DEM archive. Holds one
 * open [PmtilesReader] and a small LRU of decoded elevation rasters,
 * bilinearly sampled at `(lat, lon)`.
 *
 * Mercator XYZ and PMTiles share the same tile grid, so a lat/lon maps
 * directly to `(x, y)` at [zoom] (default: the archive's max zoom).
 *
 * Tiles are decoded with the given [RasterDecoder] and every pixel is turned
 * into an elevation with [decodeTerrainRgb]. Only square tiles are accepted.
 */
class PmtilesElevationService(
    private val reader: PmtilesReader,
    private val decoder: RasterDecoder,
    private val zoom: Int = reader.header.maxZoom,
    cacheTiles: Int = 8,
) : ElevationService {

    private class Tile(val size: Int, val elevations: FloatArray)

    // LRU keyed by (x << 32) | y.
    private val cache = object : LinkedHashMap<Long, Tile>(cacheTiles, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, Tile>): Boolean =
            size > cacheTiles
    }
    /**
     * Absent tiles are cached as this shared instance, so repeated misses skip the reader; it is
     * compared by identity.
     */
    private val missing = Tile(0, FloatArray(0)) // sentinel: tile absent in the archive

    /**
     * Synchronized because the access-ordered LinkedHashMap changes on every lookup.
     */
    @Synchronized
    override fun elevation(lat: Double, lon: Double): Double? {
        val h = reader.header
        if (lat !in h.minLat..h.maxLat || lon !in h.minLon..h.maxLon) return null

        val n = 1 shl zoom
        val xf = (lon + 180.0) / 360.0 * n
        val latRad = Math.toRadians(lat)
        // Web Mercator y grows southward: lat 0 gives yf = n/2, and lat 85 at zoom 1 gives about
        // 0.003, the top row.
        val yf = (1.0 - ln(tan(latRad) + 1.0 / cos(latRad)) / PI) / 2.0 * n

        val seedTile = tileAt(floor(xf).toInt(), floor(yf).toInt()) ?: return null
        val size = seedTile.size

        // Continuous pixel coordinate (pixel centers at integer + 0.5 offsets).
        val gx = xf * size - 0.5
        val gy = yf * size - 0.5
        val px = floor(gx).toLong()
        val py = floor(gy).toLong()
        // fx and fy are the bilinear weights in [0, 1); at the tile edge neighbours come from the
        // adjacent tile through pixel().
        val fx = gx - px
        val fy = gy - py

        fun at(dx: Long, dy: Long): Double? = pixel(px + dx, py + dy, size)

        val e00 = at(0, 0) ?: return null
        // A missing or NaN neighbour falls back to e00, so holes in the data flatten the
        // interpolation instead of losing the sample.
        val e10 = at(1, 0) ?: e00
        val e01 = at(0, 1) ?: e00
        val e11 = at(1, 1) ?: e00
        return (e00 + (e10 - e00) * fx) + ((e01 + (e11 - e01) * fx) - (e00 + (e10 - e00) * fx)) * fy
    }

    /** Decoded elevation at a *global* pixel, wrapping longitude and crossing tile edges. */
    private fun pixel(gx: Long, gy: Long, size: Int): Double? {
        // Assumes every tile at this zoom has the seed tile's size.
        val worldPx = (1L shl zoom) * size
        if (gy !in 0 until worldPx) return null // above/below the Mercator band
        // Double modulo keeps negative gx in range: with worldPx 512, gx -1 wraps to 511.
        val wgx = ((gx % worldPx) + worldPx) % worldPx // wrap longitude
        val tx = (wgx / size).toInt()
        val ty = (gy / size).toInt()
        val tile = tileAt(tx, ty) ?: return null
        val v = tile.elevations[((gy % size) * size + (wgx % size)).toInt()]
        return if (v.isNaN()) null else v.toDouble()
    }

    /** The decoded elevation tile at (x, y), or null if the archive lacks it. LRU-cached. */
    private fun tileAt(x: Int, y: Int): Tile? {
        // Masking y stops a negative value from sign-extending over the x bits.
        val key = (x.toLong() shl 32) or (y.toLong() and 0xFFFFFFFFL)
        val tile = cache.getOrPut(key) {
            val bytes = reader.tile(zoom, x, y) ?: return@getOrPut missing
            val raster = decoder.decode(bytes)
            require(raster.width == raster.height) { "non-square DEM tile" }
            Tile(raster.width, FloatArray(raster.argb.size) { i -> decodeTerrainRgb(raster.argb[i]) })
        }
        return if (tile === missing) null else tile
    }

    override fun close() = reader.close()
}
