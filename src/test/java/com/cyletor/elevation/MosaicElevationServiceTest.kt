/*
 * Checks MosaicElevationService, which pairs each Coverage with a factory for an ElevationService
 * and asks the areas in order; Fixed answers a set value and records whether it was closed.
 */
package com.cyletor.elevation

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class MosaicElevationServiceTest {
    private class Fixed(val value: Double?, val failClose: Boolean = false) : ElevationService {
        var closed = false
        override fun elevation(lat: Double, lon: Double) = value
        override fun close() {
            closed = true
            if (failClose) throw IllegalStateException("close failed")
        }
    }

    private val wide = Coverage(0.0, 0.0, 10.0, 10.0)

    @Test
    fun `the first area holding the point answers and a null falls through to a later one`() {
        val mosaic = MosaicElevationService(listOf(
            Coverage(0.0, 0.0, 5.0, 5.0) to { Fixed(null) },
            wide to { Fixed(1.0) },
            wide to { Fixed(2.0) },
        ))
        // The first area gives null, so the second answers and the third is never asked.
        assertEquals(1.0, mosaic.elevation(5.0, 5.0))
        assertEquals(1.0, mosaic.elevation(7.0, 7.0))
        assertNull(mosaic.elevation(11.0, 5.0))
    }

    @Test
    fun `an area that fails to open is tried once and close reaches every opened service`() {
        var opens = 0
        val first = Fixed(null, failClose = true)
        val last = Fixed(3.0)
        val mosaic = MosaicElevationService(listOf(
            wide to { first },
            wide to { opens++; throw IllegalStateException("broken asset") },
            wide to { last },
        ))
        assertEquals(3.0, mosaic.elevation(1.0, 1.0))
        assertEquals(3.0, mosaic.elevation(2.0, 2.0))
        // The failing factory runs only once over two lookups, so the failure is remembered.
        assertEquals(1, opens)
        // The test expects close to return although first's close throws, and still to reach last.
        mosaic.close()
        assertEquals(true, first.closed && last.closed)
    }
}
