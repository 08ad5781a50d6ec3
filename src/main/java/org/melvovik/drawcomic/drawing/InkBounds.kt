package org.melvovik.drawcomic.drawing

/**
 * A box in document units. intersects is strict, like LayerArchive.StoredStrokes.intersects, so
 * boxes that only touch do not count.
 */
data class InkBounds(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    fun intersects(other: InkBounds): Boolean =
        left < other.right && right > other.left && top < other.bottom && bottom > other.top
}
