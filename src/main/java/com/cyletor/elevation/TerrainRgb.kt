package com.cyletor.elevation

// Terrain-RGB encoding: elevation_m = -10000 + (R*65536 + G*256 + B) * 0.1.
// A fully transparent pixel (alpha == 0) marks a "no data" gap and decodes
// to NaN.
internal fun decodeTerrainRgb(argb: Int): Float {
    if (argb ushr 24 == 0) return Float.NaN
    val r = (argb shr 16) and 0xFF
    val g = (argb shr 8) and 0xFF
    val b = argb and 0xFF
    // Example: R=1, G=134, B=160 gives 100000 * 0.1 - 10000 = 0 m.
    return (-10000.0 + (r * 65536 + g * 256 + b) * 0.1).toFloat()
}
