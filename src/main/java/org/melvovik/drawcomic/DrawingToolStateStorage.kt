/*
 * Persists drawing tool state (active brush, last non-eraser brush, per-brush widths and ink
 * color) in one private SharedPreferences file. load rebuilds a complete DrawingToolState even
 * from partial or older data. save rewrites the current keys and drops the single-width keys, so
 * later loads see only per-brush widths. reset clears every key under the tool prefix.
 */
package org.melvovik.drawcomic

import android.content.Context
import android.graphics.Color
import org.melvovik.drawcomic.model.DrawingBrush
import org.melvovik.drawcomic.model.DrawingToolState

object DrawingToolStateStorage {

    private const val Preferences = "drawcomic.workspace.session.metadata"
    private const val ActiveBrush = "drawcomic.tool.activeBrush"
    private const val LastNonEraserBrush = "drawcomic.tool.lastNonEraserBrush"
    private const val InkColor = "drawcomic.tool.inkColorArgb"
    private const val WidthPrefix = "drawcomic.tool.width."
    private const val LegacyStrokeWidth = "drawcomic.tool.strokeWidth"
    private const val LegacyBrushWidth = "drawcomic.tool.brushStrokeWidth"
    private const val LegacyEraserWidth = "drawcomic.tool.eraserStrokeWidth"

    fun load(context: Context): DrawingToolState {
        val preferences = context.getSharedPreferences(Preferences, Context.MODE_PRIVATE)
        // A missing value, or one fromRawValue does not map to a brush, falls back to Pencil.
        val activeBrush = DrawingBrush.fromRawValue(preferences.getString(ActiveBrush, null))
            ?: DrawingBrush.Pencil
        val storedLastNonEraser = DrawingBrush.fromRawValue(preferences.getString(LastNonEraserBrush, null))
        // Takes the first non-eraser choice: the stored value, then the active brush, then Pencil;
        // for example, stored Eraser with active Eraser yields Pencil.
        val lastNonEraserBrush = storedLastNonEraser
            ?.takeUnless { it.isEraser }
            ?: activeBrush.takeUnless { it.isEraser }
            ?: DrawingBrush.Pencil
        val widths = buildMap {
            DrawingBrush.entries.forEach { brush ->
                val key = WidthPrefix + brush.rawValue
                // Only brushes with a saved key get an entry, so the map can be partial or empty;
                // the 3f default is never read because of this check.
                if (preferences.contains(key)) {
                    put(brush, BrushWidths.normalize(preferences.getFloat(key, 3f), 90f))
                }
            }
            // Older versions stored a single width; assign it to the last non-eraser brush.
            if (isEmpty() && (preferences.contains(LegacyStrokeWidth) || preferences.contains(LegacyBrushWidth))) {
                val legacy = preferences.getFloat(LegacyStrokeWidth, 6f)
                // The brush-specific legacy key wins, and the general stroke width is only its
                // fallback.
                put(lastNonEraserBrush, BrushWidths.normalize(preferences.getFloat(LegacyBrushWidth, legacy), 90f))
            }
        }
        return DrawingToolState(
            activeBrush = activeBrush,
            lastNonEraserBrush = lastNonEraserBrush,
            widths = widths,
            inkColorArgb = preferences.getInt(InkColor, Color.BLACK)
        )
    }

    fun save(context: Context, state: DrawingToolState) {
        val editor = context.getSharedPreferences(Preferences, Context.MODE_PRIVATE)
            .edit()
            .putString(ActiveBrush, state.activeBrush.rawValue)
            .putString(LastNonEraserBrush, state.lastNonEraserBrush.rawValue)
            .putInt(InkColor, state.inkColorArgb)
            .remove(LegacyStrokeWidth)
            .remove(LegacyBrushWidth)
            .remove(LegacyEraserWidth)
        // Brushes absent from state.widths keep whatever width was stored before.
        state.widths.forEach { (brush, width) -> editor.putFloat(WidthPrefix + brush.rawValue, width) }
        editor.apply()
    }

    fun reset(context: Context) {
        val preferences = context.getSharedPreferences(Preferences, Context.MODE_PRIVATE)
        // The first apply is Kotlin's scope function on the editor; the trailing apply commits it
        // asynchronously.
        preferences.edit().apply {
            preferences.all.keys
                .filter { it.startsWith("drawcomic.tool.") }
                .forEach { remove(it) }
        }.apply()
    }
}
