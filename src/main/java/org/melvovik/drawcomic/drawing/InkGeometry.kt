package org.melvovik.drawcomic.drawing

/**
 * True when segment a–b and segment c–d cross at a point inside both. Touching or collinear
 * segments do not count; callers test those with distanceSquared.
 */
internal fun segmentsCross(a: StrokePoint, b: StrokePoint, c: StrokePoint, d: StrokePoint): Boolean {
    val abC = cross(a, b, c)
    val abD = cross(a, b, d)
    val cdA = cross(c, d, a)
    val cdB = cross(c, d, b)
    return (abC > 0f && abD < 0f || abC < 0f && abD > 0f) && (cdA > 0f && cdB < 0f || cdA < 0f && cdB > 0f)
}

private fun cross(origin: StrokePoint, first: StrokePoint, second: StrokePoint): Float =
    (first.x - origin.x) * (second.y - origin.y) - (first.y - origin.y) * (second.x - origin.x)

/**
 * Squared distance from point to the segment start–end; a zero-length segment is a point.
 */
internal fun distanceSquared(point: StrokePoint, start: StrokePoint, end: StrokePoint): Float {
    val dx = end.x - start.x
    val dy = end.y - start.y
    val lengthSquared = dx * dx + dy * dy
    val t = if (lengthSquared == 0f) 0f else (((point.x - start.x) * dx + (point.y - start.y) * dy) / lengthSquared).coerceIn(0f, 1f)
    val x = start.x + dx * t - point.x
    val y = start.y + dy * t - point.y
    return x * x + y * y
}

private fun segmentDistanceSquared(a: StrokePoint, b: StrokePoint, c: StrokePoint, d: StrokePoint): Float =
    if (segmentsCross(a, b, c, d)) 0f
    else minOf(
        minOf(distanceSquared(a, c, d), distanceSquared(b, c, d)),
        minOf(distanceSquared(c, a, b), distanceSquared(d, a, b)),
    )

/**
 * True when the two polylines come within distance of each other. A one-point path counts as a
 * dot; an empty path touches nothing.
 */
internal fun pathsTouch(first: List<StrokePoint>, second: List<StrokePoint>, distance: Float): Boolean {
    if (first.isEmpty() || second.isEmpty()) return false
    val limit = distance * distance
    for (i in 0 until maxOf(1, first.size - 1)) {
        val a = first[i]
        val b = first[minOf(i + 1, first.lastIndex)]
        for (j in 0 until maxOf(1, second.size - 1)) {
            val c = second[j]
            val d = second[minOf(j + 1, second.lastIndex)]
            // Segments whose boxes are further apart than distance cannot touch.
            if (maxOf(a.x, b.x) + distance < minOf(c.x, d.x) || maxOf(c.x, d.x) + distance < minOf(a.x, b.x) ||
                maxOf(a.y, b.y) + distance < minOf(c.y, d.y) || maxOf(c.y, d.y) + distance < minOf(a.y, b.y)
            ) continue
            if (segmentDistanceSquared(a, b, c, d) <= limit) return true
        }
    }
    return false
}

/**
 * True when the polyline comes within radius of any rectangle of the fill.
 */
internal fun fillTouches(fill: FilledArea, points: List<StrokePoint>, radius: Float): Boolean {
    if (points.isEmpty()) return false
    val limit = radius * radius
    val rectangles = fill.rectangles
    for (i in 0 until maxOf(1, points.size - 1)) {
        val a = points[i]
        val b = points[minOf(i + 1, points.lastIndex)]
        for (index in rectangles.indices step 4) {
            val left = rectangles[index] + fill.offsetX
            val top = rectangles[index + 1] + fill.offsetY
            val right = rectangles[index + 2] + fill.offsetX
            val bottom = rectangles[index + 3] + fill.offsetY
            if (maxOf(a.x, b.x) + radius < left || minOf(a.x, b.x) - radius > right ||
                maxOf(a.y, b.y) + radius < top || minOf(a.y, b.y) - radius > bottom
            ) continue
            // An end inside the rectangle touches it.
            if (a.x in left..right && a.y in top..bottom || b.x in left..right && b.y in top..bottom) return true
            val corners = listOf(
                StrokePoint(left, top), StrokePoint(right, top),
                StrokePoint(right, bottom), StrokePoint(left, bottom),
            )
            // Outside the rectangle, the nearest approach is at a segment end or a corner.
            for (corner in corners.indices) {
                val start = corners[corner]
                val end = corners[(corner + 1) % 4]
                if (segmentsCross(a, b, start, end) ||
                    distanceSquared(start, a, b) <= limit ||
                    distanceSquared(a, start, end) <= limit ||
                    distanceSquared(b, start, end) <= limit
                ) return true
            }
        }
    }
    return false
}

/**
 * Even-odd test of point against the closed outline through these points.
 */
internal fun List<StrokePoint>.containsPoint(point: StrokePoint): Boolean {
    var inside = false
    for (index in indices) {
        val first = this[index]
        val second = this[(index + 1) % size]
        if (first.y > point.y != second.y > point.y) {
            val crossingX = (second.x - first.x) * (point.y - first.y) / (second.y - first.y) + first.x
            if (point.x < crossingX) inside = !inside
        }
    }
    return inside
}
