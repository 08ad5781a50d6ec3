/*
 * Lists the brushes, each pairing a persisted raw string with a title string resource. Eraser is
 * the only erasing entry.
 */
package org.melvovik.drawcomic.model

import org.melvovik.drawcomic.R

enum class DrawingBrush(val rawValue: String, val titleRes: Int) {
    Pencil("pencil", R.string.tool_pencil),
    Watercolor("watercolor", R.string.tool_watercolor),
    Crayon("crayon", R.string.tool_crayon),
    GelPen("gelPen", R.string.tool_gel_pen),
    TechnicalPen("technicalPen", R.string.tool_technical_pen),
    GPen("gPen", R.string.tool_g_pen),
    ChiselMarker("chiselMarker", R.string.tool_chisel_marker),
    Airbrush("airbrush", R.string.tool_airbrush),
    InkPen("inkPen", R.string.tool_ink_pen),
    FeltMarker("feltMarker", R.string.tool_felt_marker),
    ReedPen("reedPen", R.string.tool_reed_pen),
    Eraser("eraser", R.string.tool_eraser);

    val isEraser: Boolean
        get() = this == Eraser

    companion object {
        val basic = listOf(Pencil, Watercolor, Crayon, GelPen)
        /**
         * Every entry except Eraser, in declaration order. basic is a fixed four-brush subset.
         */
        val drawing = entries.filterNot { it.isEraser }

        /**
         * Returns null for a null or unknown value. Matching is exact and case-sensitive, so
         * "Pencil" finds nothing.
         */
        fun fromRawValue(rawValue: String?): DrawingBrush? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
