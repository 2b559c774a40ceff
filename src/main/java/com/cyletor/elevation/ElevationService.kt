package com.cyletor.elevation

import java.io.Closeable

interface ElevationService : Closeable {
    // Meters at a lat/lon point, or null when the point has no data.
    fun elevation(lat: Double, lon: Double): Double?

    // Convenience: the sampled profile for a polyline.
    fun profile(points: List<LatLon>, maxSamples: Int = 300): TerrainProfile? =
        buildProfile(points, ::elevation, maxSamples)
}
