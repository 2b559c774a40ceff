/*
 * Tests PmtilesElevationService and PmtilesReader against dem.pmtiles: elevations against the
 * formula, tile ids against the Hilbert order, lookups through leaf and run-length entries,
 * missing data, a bad file and a profile.
 */
package com.cyletor.elevation

import java.io.File
import java.io.IOException
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.sinh
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

// make_dem.py says what dem.pmtiles holds: zoom 8, 32 px tiles, 100 + 0.5 * gx + 0.3 * gy m at global pixel (gx, gy).
class PmtilesElevationServiceTest {
    private val archive = File("src/test/resources/dem.pmtiles")
    private val reader = PmtilesReader(FileByteSource(archive))
    private val service = PmtilesElevationService(reader, imageIoDecoder)

    private fun formula(gx: Double, gy: Double) = 100 + 0.5 * gx + 0.3 * gy

    // Elevation at a continuous global pixel coordinate, pixel centres at whole numbers.
    private fun at(gx: Double, gy: Double): Double? {
        // 256 tiles of 32 pixels give 8192 pixels across the world at zoom 8.
        val world = 256 * 32.0
        // Inverse Web Mercator; the + 0.5 puts whole gx and gy at pixel centres.
        val lat = Math.toDegrees(atan(sinh(PI * (1 - 2 * (gy + 0.5) / world))))
        return service.elevation(lat, (gx + 0.5) / world * 360 - 180)
    }

    @Test
    fun `elevation follows the archive's formula inside a tile and across a tile edge`() {
        // Tile 133 ends at pixel 4287 and tile 134 starts at 4288, so 4287.25 blends pixels from
        // two tiles.
        assertEquals(formula(4270.25, 2890.5), at(4270.25, 2890.5)!!, 1e-3)
        assertEquals(formula(4287.25, 2890.5), at(4287.25, 2890.5)!!, 1e-3)
    }

    @Test
    fun `tile ids follow the Hilbert curve`() {
        assertEquals(0, tileId(0, 0, 0))
        val z2 = listOf(0 to 0, 1 to 0, 1 to 1, 0 to 1, 0 to 2, 0 to 3, 1 to 3, 1 to 2, 2 to 2, 2 to 3, 3 to 3, 3 to 2,
            3 to 1, 2 to 1, 2 to 0, 3 to 0)
        // Zooms 0 and 1 hold 5 tiles, so zoom 2 starts at id 5.
        assertEquals((5L..20L).toList(), z2.map { (x, y) -> tileId(2, x, y) })
    }

    @Test
    fun `tiles are found through the leaf directory and the run-length entry`() {
        assertNotNull(reader.tile(8, 134, 90))
        assertArrayEquals(reader.tile(8, 135, 91), reader.tile(8, 135, 90))
        // Pixel (4336, 2896) lies in tile (135, 90), where the test expects 500 m instead of the
        // formula's value.
        assertEquals(500.0, at(4336.0, 2896.0)!!, 1e-3)
    }

    @Test
    fun `missing tiles, points off the grid and outside the bounds have no elevation`() {
        assertNull(reader.tile(8, 134, 91))
        // This point falls in tile (134, 91), the missing one.
        assertNull(at(4304.0, 2928.0))
        // x = 256 is 1 shl 8, one past the grid.
        assertNull(reader.tile(8, 256, 90))
        assertNull(reader.tile(8, 133, -1))
        assertNull(service.elevation(0.0, 0.0))
    }

    @Test
    fun `a no-data pixel has no elevation and a no-data neighbour takes the corner's value`() {
        // The test expects null a quarter pixel from the hole at (4266, 2900); below, the bottom
        // edge averages e00 + 0.3 and e00 + 0.8 to e00 + 0.55, and halfway between the edges gives
        // e00 + 0.275.
        assertNull(at(4266.25, 2900.25))
        // e00 = formula(4265, 2900); e10 is the hole, so the top edge stays flat at e00.
        assertEquals(formula(4265.0, 2900.0) + 0.275, at(4265.5, 2900.5)!!, 1e-3)
    }

    @Test
    fun `a file that is not a PMTiles v3 archive is refused`(@TempDir dir: File) {
        val file = File(dir, "x.pmtiles").apply { writeBytes(ByteArray(200)) }
        // Zero bytes fail the magic check in the constructor.
        assertThrows<IOException> { PmtilesReader(FileByteSource(file)) }
    }

    @Test
    fun `profile samples the archive between the line's ends`() {
        val a = LatLon(46.5, 7.9)
        val b = LatLon(47.0, 8.5)
        val profile = service.profile(listOf(a, b), 3)!!
        assertEquals(listOf(0.0, 35988.6, 71977.2), profile.distances.map { Math.round(it * 10) / 10.0 })
        assertEquals(service.elevation(a.lat, a.lon)!!, profile.elevations.first(), 1e-9)
        // A looser tolerance, as a + (b - a) * 1 can miss b in the last bit.
        assertEquals(service.elevation(b.lat, b.lon)!!, profile.elevations.last(), 1e-6)
        // The middle sample sits at the linear midpoint of latitude and longitude.
        assertEquals(service.elevation(46.75, 8.2)!!, profile.elevations[1], 1e-9)
    }
}
