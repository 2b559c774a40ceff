package com.cyletor.elevation

// A mosaic area's footprint as an inclusive lat/lon bounding box.
data class Coverage(val minLat: Double, val minLon: Double, val maxLat: Double, val maxLon: Double) {
    /**
     * Bounds are inclusive, so a point on a shared edge lies in both boxes.
     */
    fun contains(lat: Double, lon: Double): Boolean = lat <= maxLat && lat >= minLat &&
            lon <= maxLon && lon >= minLon
}
