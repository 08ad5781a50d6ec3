/*
 * Records one piece of ink: its brush, width, color, sampled points, any eraser masks and an
 * optional fill. Bounds come from a stored override when set, or else from a box computed lazily
 * on first read. shifted returns a moved copy whose bounds are worked out again.
 */
package org.melvovik.drawcomic.drawing

import org.melvovik.drawcomic.model.DrawingBrush

data class StrokeSnapshot(
    val brush: DrawingBrush,
    val lineWidth: Float,
    val colorArgb: Int,
    val points: List<StrokePoint>,
    val renderingVersion: Int = 0,
    val eraserMasks: List<StrokeMask> = emptyList(),
    val fill: FilledArea? = null,
) {
    /**
     * Not a constructor property, so copy, equals and hashCode ignore it, and every copy starts
     * with it null.
     */
    internal var storedBounds: InkBounds? = null

    // Fill bounds if filled, otherwise the point extent padded by a brush-dependent margin.
    private val computedBounds by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // Fill bounds win even when points also exist.
        fill?.bounds ?: run {
            // No points gives a zero-size box at the origin.
            if (points.isEmpty()) return@lazy InkBounds(0f, 0f, 0f, 0f)
            val brushMargin = when (brush) {
                DrawingBrush.Pencil, DrawingBrush.Watercolor, DrawingBrush.Crayon -> 5f
                else -> 2f
            }
            // Example: Pencil at width 4 gives 12 + 4 * 5 = 32; any other brush at width 4 gives
            // 20.
            val margin = 12f + lineWidth * brushMargin
            InkBounds(
                left = points.minOf { it.x } - margin,
                top = points.minOf { it.y } - margin,
                right = points.maxOf { it.x } + margin,
                bottom = points.maxOf { it.y } + margin,
            )
        }
    }
    /**
     * The stored override, when set, replaces the computed box.
     */
    internal val bounds: InkBounds
        get() = storedBounds ?: computedBounds

    /**
     * The same ink moved by dx, dy: points, eraser masks and fill offset. Bounds are computed anew.
     */
    internal fun shifted(dx: Float, dy: Float): StrokeSnapshot = copy(
        points = points.map { it.copy(x = it.x + dx, y = it.y + dy) },
        eraserMasks = eraserMasks.map { mask -> mask.copy(points = mask.points.map { it.copy(x = it.x + dx, y = it.y + dy) }) },
        fill = fill?.let { FilledArea(it.rectangles, it.offsetX + dx, it.offsetY + dy) },
    )
}
