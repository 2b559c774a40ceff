package com.cyletor.elevation

// Wraps a set of area coverages and their lazily-opened ElevationServices into
// one ElevationService: elevation() picks the first area whose coverage
// contains the point; if that area is open but has no value there, it falls
// through to the later areas that also contain the point.
class MosaicElevationService(
    private val areas: List<Pair<Coverage, () -> ElevationService?>>,
) : ElevationService {
    // Opened on demand, keyed by area index. A failed open is remembered as
    // null (kept in the map) so a broken asset isn't retried on every call.
    private val opened = HashMap<Int, ElevationService?>()

    override fun elevation(lat: Double, lon: Double): Double? {
        val hit = areas.indexOfFirst { it.first.contains(lat, lon) }
        if (hit < 0) return null
        fun openAt(i: Int): ElevationService? = synchronized(opened) {
            // containsKey rather than a null check, so a stored null from a failed open is not
            // retried.
            if (!opened.containsKey(i)) opened[i] = runCatching { areas[i].second() }.getOrNull()
            opened[i]
        }
        val dem = openAt(hit) ?: return null
        // A null from the first area falls through to later overlapping areas, not to an immediate
        // null.
        dem.elevation(lat, lon)?.let { return it }
        for (i in hit + 1 until areas.size) {
            // Later areas that fail to open are skipped rather than ending the search.
            if (areas[i].first.contains(lat, lon)) openAt(i)?.elevation(lat, lon)?.let { return it }
        }
        return null
    }

    override fun close() {
        synchronized(opened) {
            // A close that throws does not stop the remaining services from closing.
            opened.values.forEach { svc -> runCatching { svc?.close() } }
            opened.clear()
        }
    }
}
