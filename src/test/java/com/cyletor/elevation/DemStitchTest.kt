/*
 * Checks DemStitch on layers of packed ARGB pixels where 0 is a hole: merge takes each pixel from
 * the first layer that has it, fills holes left by every layer from the nearest opaque pixel, and
 * gives null when no layer has any pixel; complete reports whether no hole remains.
 */
package com.cyletor.elevation

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DemStitchTest {
    private val a = 0xFF000001.toInt()
    private val b = 0xFF000002.toInt()
    private val c = 0xFF000003.toInt()

    @Test
    fun `an earlier layer's opaque pixel wins over a later one's`() {
        val merged = DemStitch.merge(listOf(intArrayOf(a, 0, 0, b), intArrayOf(c, c, c, c)), 2)!!
        assertArrayEquals(intArrayOf(a, c, c, b), merged)
        assertTrue(DemStitch.complete(merged))
    }

    @Test
    fun `holes that every layer leaves take the nearest opaque pixel and no data gives null`() {
        // A 3×3 grid with only the corners 0 and 8 set: pixels 1 and 3 touch a, and pixels 5 and 7
        // touch b.
        val layer = IntArray(9).apply { this[0] = a; this[8] = b }
        assertFalse(DemStitch.complete(layer))
        val merged = DemStitch.merge(listOf(layer, IntArray(9)), 3)!!
        assertEquals(a, merged[1])
        assertEquals(a, merged[3])
        assertEquals(b, merged[5])
        assertEquals(b, merged[7])
        assertTrue(DemStitch.complete(merged))
        assertNull(DemStitch.merge(listOf(IntArray(4), IntArray(4)), 2))
    }
}
