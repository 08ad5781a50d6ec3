package org.melvovik.drawcomic.drawing

/**
 * A flood-filled region: rectangles is a flat list of left, top, right, bottom quadruples in
 * pixels (right and bottom exclusive), shifted by the offset.
 */
class FilledArea(
    val rectangles: IntArray,
    val offsetX: Float = 0f,
    val offsetY: Float = 0f,
) {
    val bounds: InkBounds = run {
        var left = Int.MAX_VALUE
        var top = Int.MAX_VALUE
        var right = Int.MIN_VALUE
        var bottom = Int.MIN_VALUE
        for (index in 0 until rectangles.size step 4) {
            left = minOf(left, rectangles[index])
            top = minOf(top, rectangles[index + 1])
            right = maxOf(right, rectangles[index + 2])
            bottom = maxOf(bottom, rectangles[index + 3])
        }
        // No rectangles gives a zero box at the offset.
        if (rectangles.isEmpty()) InkBounds(offsetX, offsetY, offsetX, offsetY)
        else InkBounds(left + offsetX, top + offsetY, right + offsetX, bottom + offsetY)
    }
}
