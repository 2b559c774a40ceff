package com.cyletor.elevation

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

// For each sample: its distance along the line from the first point and its elevation, in metres.
data class TerrainProfile(val distances: List<Double>, val elevations: List<Double>)

// maxSamples samples spaced evenly by great-circle distance from the first point to the last;
// samples without data are left out. Null for fewer than two points or samples, or no data at all.
internal fun buildProfile(
    points: List<LatLon>,
    elevation: (Double, Double) -> Double?,
    maxSamples: Int,
): TerrainProfile? {
    if (points.size < 2 || maxSamples < 2) return null
    /**
     * Distance from the first point to each point: legs of 1 and 2 km give [0, 1000, 3000].
     */
    val along = points.zipWithNext(::haversine).runningFold(0.0, Double::plus)
    val distances = ArrayList<Double>()
    val elevations = ArrayList<Double>()
    var seg = 0
    for (i in 0 until maxSamples) {
        // Dividing by maxSamples - 1 puts the first sample at 0 and the last at the full length.
        val d = along.last() * i / (maxSamples - 1)
        // d only grows, so seg never moves back. It stops at the last leg, so seg + 1 stays in
        // range.
        while (seg < points.size - 2 && along[seg + 1] < d) seg++
        val span = along[seg + 1] - along[seg]
        // A repeated point gives a zero-length leg, and t = 0 avoids dividing by it.
        val t = if (span > 0) (d - along[seg]) / span else 0.0
        val a = points[seg]
        val b = points[seg + 1]
        // The position is interpolated linearly in degrees, while the distance is great-circle.
        elevation(a.lat + (b.lat - a.lat) * t, a.lon + (b.lon - a.lon) * t)?.let {
            distances += d
            elevations += it
        }
    }
    return if (distances.isEmpty()) null else TerrainProfile(distances, elevations)
}

private fun haversine(a: LatLon, b: LatLon): Double {
    val dLat = Math.toRadians(b.lat - a.lat)
    val dLon = Math.toRadians(b.lon - a.lon)
    val h = sin(dLat / 2) * sin(dLat / 2) +
        cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2) * sin(dLon / 2)
    return 2 * 6_371_000.0 * asin(sqrt(h))
}
