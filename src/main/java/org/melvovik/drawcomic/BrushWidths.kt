/*
 * Supplies stroke widths for drawing brushes: a width cap that depends on the large flag, a
 * starting width for each brush, and a normalizer that clamps a width into 0.1..cap and rounds it.
 */
package org.melvovik.drawcomic

import kotlin.math.roundToInt

import org.melvovik.drawcomic.model.DrawingBrush

internal object BrushWidths {
    fun max(large: Boolean): Float = if (large) 90f else 60f

    fun default(brush: DrawingBrush, large: Boolean): Float = when (brush) {
        DrawingBrush.Pencil -> 3f
        DrawingBrush.ReedPen -> 5f
        DrawingBrush.FeltMarker -> 8f
        DrawingBrush.ChiselMarker -> 12f
        DrawingBrush.TechnicalPen -> 1f
        DrawingBrush.InkPen -> 2.5f
        DrawingBrush.GelPen -> 1.5f
        DrawingBrush.GPen -> 4f
        DrawingBrush.Crayon -> 10f
        DrawingBrush.Airbrush -> 24f
        DrawingBrush.Watercolor -> 16f
        // The eraser starts at the cap itself.
        DrawingBrush.Eraser -> max(large)
    }

    // Non-finite widths fall back to the minimum; the result is rounded to one decimal.
    fun normalize(width: Float, max: Float): Float {
        val finite = width.takeIf { it.isFinite() }
        // Example: 7.26 with cap 60 gives 72.6, rounds to 73, returns 7.3; 0 or a negative width
        // becomes 0.1.
        return ((finite?.coerceIn(0.1f, max) ?: 0.1f) * 10f).roundToInt() / 10f
    }
}
