/*
 * Tests whether a stroke touches or lies inside a closed lasso outline. The constructor takes the
 * outline's bounding box, splits its height into 64 bands and files each edge, including the
 * closing edge, under every band its y-range spans. `contains` runs an even-odd ray cast over one
 * band's edges. `intersects` combines a bounds check, fill tests, and segment-against-edge tests
 * over only the bands a segment covers. An empty outline makes `minOf` throw, so the outline needs
 * at least one point.
 */
package org.melvovik.drawcomic.drawing

/**
 * Hit region for a lasso outline. The outline's edges are indexed into horizontal bands so hit
 * testing only looks at edges near the tested point or segment.
 */
class LassoHitRegion(private val outline: List<StrokePoint>) {
    private data class Edge(
        val start: StrokePoint,
        val end: StrokePoint,
    )

    private val bounds = InkBounds(
        left = outline.minOf { it.x },
        top = outline.minOf { it.y },
        right = outline.maxOf { it.x },
        bottom = outline.maxOf { it.y },
    )
    /**
     * Kept at least 1 so a flat or tiny outline never divides by zero; a height of 320 gives bands
     * of 5 units.
     */
    private val bandHeight = ((bounds.bottom - bounds.top) / 64f).coerceAtLeast(1f)
    private val bands = Array(64) { mutableListOf<Edge>() }

    init {
        // The modulo wraps the last point back to the first, so the outline is treated as closed.
        outline.forEachIndexed { index, start ->
            val end = outline[(index + 1) % outline.size]
            val edge = Edge(start, end)
            val first = band(minOf(start.y, end.y))
            val last = band(maxOf(start.y, end.y))
            // Filing an edge under every band it spans means a lookup in any single band sees all
            // edges crossing that height.
            for (item in first..last) bands[item].add(edge)
        }
    }

    /**
     * Clamping keeps points on the bottom edge or outside the box in range; with top 0 and
     * bandHeight 5, y = 320 gives 64, clamped to 63.
     */
    private fun band(y: Float) = ((y - bounds.top) / bandHeight).toInt().coerceIn(0, bands.lastIndex)

    private fun contains(point: StrokePoint): Boolean {
        if (point.x < bounds.left || point.x > bounds.right || point.y < bounds.top || point.y > bounds.bottom) return false
        var inside = false
        for (edge in bands[band(point.y)]) {
            val (first, second) = edge
            // This counts an edge only when the point's y falls between its ends, one end strictly
            // above. Horizontal edges are skipped, which avoids the zero division below, and a
            // shared vertex is not counted twice.
            if (first.y > point.y != second.y > point.y) {
                val crossingX = (second.x - first.x) * (point.y - first.y) / (second.y - first.y) + first.x
                // Each crossing to the right of the point flips the even-odd state.
                if (point.x < crossingX) inside = !inside
            }
        }
        return inside
    }

    fun intersects(stroke: StrokeSnapshot): Boolean {
        if (!bounds.intersects(stroke.bounds)) return false
        stroke.fill?.let { fill ->
            if (fillTouches(fill, outline, 0f)) return true

            // Otherwise test the origin of every fill rectangle against the lasso.
            val rectangles = fill.rectangles
            // Rectangles take four ints each, and the first two are the origin before the fill
            // offset is added.
            for (runIndex in rectangles.indices step 4) {
                val x = rectangles[runIndex] + fill.offsetX
                val y = rectangles[runIndex + 1] + fill.offsetY
                if (contains(StrokePoint(x, y))) return true
            }
            return false
        }
        // Unfilled stroke: test its points and the segments between them against the outline.
        val points = stroke.points
        // A stroke with no points never intersects.
        var previous = points.firstOrNull() ?: return false
        if (contains(previous)) return true
        for (index in 1 until points.size) {
            val current = points[index]
            if (contains(current)) return true
            val segmentLeft = minOf(previous.x, current.x)
            val segmentRight = maxOf(previous.x, current.x)
            val segmentTop = minOf(previous.y, current.y)
            val segmentBottom = maxOf(previous.y, current.y)
            // A segment entirely outside the lasso box cannot meet an edge, so the band scan is
            // skipped.
            if (segmentRight >= bounds.left && segmentLeft <= bounds.right &&
                segmentBottom >= bounds.top && segmentTop <= bounds.bottom
            ) {
                for (item in band(segmentTop)..band(segmentBottom)) {
                    for (edge in bands[item]) {
                        val (edgeStart, edgeEnd) = edge
                        // A cheap box-overlap check comes before the exact crossing and touching
                        // tests.
                        if (segmentRight >= minOf(edgeStart.x, edgeEnd.x) &&
                            segmentLeft <= maxOf(edgeStart.x, edgeEnd.x) &&
                            segmentBottom >= minOf(edgeStart.y, edgeEnd.y) &&
                            segmentTop <= maxOf(edgeStart.y, edgeEnd.y) &&
                            // Detect touching endpoints as well as proper crossings.
                            (
                                segmentsCross(previous, current, edgeStart, edgeEnd) ||
                                    distanceSquared(edgeStart, previous, current) == 0f ||
                                    distanceSquared(current, edgeStart, edgeEnd) == 0f
                                )
                        ) return true
                    }
                }
            }
            previous = current
        }
        return false
    }
}
