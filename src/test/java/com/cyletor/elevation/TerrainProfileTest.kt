/*
 * Checks buildProfile with elevation functions that return the longitude or null, so each sample
 * shows where along the line it was taken.
 */
package com.cyletor.elevation

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class TerrainProfileTest {
    /**
     * Two segments along the equator, 1° and 2° long, so four samples land on 0°, 1°, 2° and 3°.
     */
    private val line = listOf(LatLon(0.0, 0.0), LatLon(0.0, 1.0), LatLon(0.0, 3.0))
    /**
     * Metres per degree on the equator, with the radius haversine uses.
     */
    private val degree = 6_371_000.0 * Math.PI / 180

    @Test
    fun `samples are spaced evenly from the first point to the last across segments`() {
        val lons = ArrayList<Double>()
        val profile = buildProfile(line, { _, lon -> lons += lon; lon }, 4)!!
        assertArrayEquals(doubleArrayOf(0.0, 1.0, 2.0, 3.0), lons.toDoubleArray(), 1e-9)
        assertArrayEquals(doubleArrayOf(0.0, degree, 2 * degree, 3 * degree), profile.distances.toDoubleArray(), 1e-6)
    }

    @Test
    fun `samples without data are left out and no data or too few points give null`() {
        // Samples at 2° and 3° get null and are dropped.
        val profile = buildProfile(line, { _, lon -> if (lon > 1.5) null else lon }, 4)!!
        assertArrayEquals(doubleArrayOf(0.0, degree), profile.distances.toDoubleArray(), 1e-6)
        assertNull(buildProfile(line, { _, _ -> null }, 4))
        assertNull(buildProfile(line.take(1), { _, _ -> 1.0 }, 4))
    }
}
