/*
 * Holds active and last non-eraser brushes, per-brush widths and ARGB ink colour.
 */
package org.melvovik.drawcomic.model

data class DrawingToolState(
    val activeBrush: DrawingBrush,
    val lastNonEraserBrush: DrawingBrush,
    val widths: Map<DrawingBrush, Float>,
    val inkColorArgb: Int,
)
