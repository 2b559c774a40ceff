package com.cyletor.elevation

// Pure seam-stitching: layer several same-size ARGB DEM tiles. The first that
// has real data wins each pixel; a layer never overwrites earlier data, so an
// earlier layer supplies its coverage and later ones only show where the
// earlier ran out. Holes left by all layers are filled from the nearest
// opaque neighbour afterwards.
object DemStitch {
    // Returns null when no layer has any opaque pixel.
    fun merge(layers: List<IntArray>, size: Int): IntArray? {
        // Each layer must hold at least size * size pixels; a shorter layer throws on indexing.
        val n = size * size
        val out = IntArray(n)
        val have = BooleanArray(n)
        var any = false
        for (layer in layers) {
            for (i in 0 until n) if (!have[i] && opaque(layer[i])) {
                // Forcing alpha to 0xFF means a partially transparent source pixel is stored as
                // fully opaque.
                out[i] = layer[i] or 0xFF000000.toInt()
                have[i] = true
                any = true
            }
        }
        if (!any) return null
        // With every pixel already covered there are no holes, so the flood pass is skipped.
        if (have.all { it }) return out
        fill(out, have, size)
        return out
    }

    // Breadth-first flood of holes from known pixels over the 4-neighbourhood.
    private fun fill(px: IntArray, have: BooleanArray, size: Int) {
        // Each index is enqueued at most once (have is set before enqueueing), so px.size slots
        // never overflow.
        val queue = IntArray(px.size)
        var tail = 0
        for (i in px.indices) if (have[i]) queue[tail++] = i
        var head = 0
        while (head < tail) {
            val i = queue[head++]
            val x = i % size
            val y = i / size
            // Neighbours are tried in left, right, up, down order, so a hole takes the value of
            // whichever known pixel reaches it first.
            if (x > 0) tail = spread(have, px, i, queue, tail, i - 1)
            if (x < size - 1) tail = spread(have, px, i, queue, tail, i + 1)
            if (y > 0) tail = spread(have, px, i, queue, tail, i - size)
            if (y < size - 1) tail = spread(have, px, i, queue, tail, i + size)
        }
    }

    private fun spread(have: BooleanArray, px: IntArray, i: Int, queue: IntArray, tail: Int, j: Int): Int {
        if (!have[j]) {
            px[j] = px[i]
            have[j] = true
            queue[tail] = j
            return tail + 1
        }
        return tail
    }

    /**
     * True only when every pixel has nonzero alpha, the same test merge uses.
     */
    fun complete(pixels: IntArray) = pixels.all { opaque(it) }

    private fun opaque(argb: Int) = (argb ushr 24) != 0
}
