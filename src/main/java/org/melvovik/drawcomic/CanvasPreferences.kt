/*
 * Keeps canvas editor settings in one private SharedPreferences file: reference opacity, dock
 * side, eraser behavior, tool order, fill options, a pinned palette with its position, and custom
 * colors. Getters fall back to defaults or null when a key is missing or unreadable, and setters
 * commit with apply. Enums are stored by name and palettes as JSON strings. reset clears this file
 * along with several other stored states.
 */
package org.melvovik.drawcomic

import android.content.Context

import androidx.compose.ui.geometry.Offset

import org.melvovik.drawcomic.drawing.FillOptions
import org.melvovik.drawcomic.model.EraserBehavior
import org.melvovik.drawcomic.model.PhoneCommandDockSide
import org.json.JSONArray
import org.json.JSONObject

/** Persisted canvas editor preferences. */
internal object CanvasPreferences {

    /** Clamps opacity to 0.1..1; non-finite values fall back to the default. */
    fun normalizedOpacity(value: Float): Float =
        if (value.isFinite()) value.coerceIn(0.1f, 1f) else DefaultOpacity

    /**
     * Serves as both the stored-value default and the fallback for non-finite input.
     */
    internal const val DefaultOpacity = 0.22f

    private fun prefs(context: Context) =
        context.getSharedPreferences("canvas.preferences", Context.MODE_PRIVATE)

    fun opacity(context: Context): Float =
        normalizedOpacity(prefs(context).getFloat("referenceOpacity", DefaultOpacity))

    fun setOpacity(context: Context, value: Float) {
        prefs(context).edit().putFloat("referenceOpacity", normalizedOpacity(value)).apply()
    }

    /**
     * No stored value, or a name matching no current entry, gives Leading.
     */
    fun dockSide(context: Context): PhoneCommandDockSide =
        prefs(context).getString("dockSide", null)
            ?.let { name -> PhoneCommandDockSide.entries.find { it.name == name } }
            ?: PhoneCommandDockSide.Leading

    fun setDockSide(context: Context, side: PhoneCommandDockSide) {
        prefs(context).edit().putString("dockSide", side.name).apply()
    }

    fun eraserBehavior(context: Context): EraserBehavior =
        prefs(context).getString("eraserBehavior", null)
            ?.let { name -> EraserBehavior.entries.find { it.name == name } }
            ?: EraserBehavior.WholeStroke

    fun setEraserBehavior(context: Context, behavior: EraserBehavior) {
        prefs(context).edit().putString("eraserBehavior", behavior.name).apply()
    }

    // Stored order first; entries missing from it are appended in declaration order.
    internal fun toolOrder(context: Context): List<ToolEntry> {
        val stored = prefs(context).getString("toolOrder", "").orEmpty()
            .split(',').mapNotNull { name -> ToolEntry.entries.find { it.name == name } }
        // Example: with entries A, B, C and stored "C,X,C", X is dropped, giving C, C, A, B, C,
        // which distinct turns into C, A, B; an empty value gives declaration order.
        return (stored + ToolEntry.entries).distinct()
    }

    internal fun saveToolOrder(context: Context, items: List<ToolEntry>) =
        prefs(context).edit().putString("toolOrder", items.joinToString(",") { it.name }).apply()

    /**
     * A true fillCurrent maps to source "active" and false to "visible"; tolerance is clamped to
     * 0..100, and gap survives only as 2 or 4, so a stored 3 reads back as 0.
     */
    internal fun fill(context: Context): FillOptions {
        val values = prefs(context)
        return FillOptions(
            source = if (values.getBoolean("fillCurrent", false)) "active" else "visible",
            reference = values.getBoolean("fillReference", false),
            tolerance = values.getInt("fillTolerance", 10).coerceIn(0, 100),
            gap = values.getInt("fillGap", 0).takeIf { it == 2 || it == 4 } ?: 0
        )
    }

    /**
     * Only a source of exactly "active" stores true, so any other string reads back as "visible";
     * tolerance and gap are written as given and limited on read.
     */
    internal fun saveFill(context: Context, fill: FillOptions) = prefs(context).edit()
        .putBoolean("fillCurrent", fill.source == "active")
        .putBoolean("fillReference", fill.reference)
        .putInt("fillTolerance", fill.tolerance)
        .putInt("fillGap", fill.gap)
        .apply()

    /** Clears these preferences together with related stored session and library state. */
    internal fun reset(context: Context) {
        prefs(context).edit().clear().apply()
        DrawingToolStateStorage.reset(context)
        TracePickerSessionStorage.reset(context)
        StoryLibraryReadingPositionStorage.reset(context)
        DocumentLibraryReadingPositionStorage.reset(context)
        // A freshly constructed CatalogSelection is saved in place of the stored one.
        CatalogSelection().save(context)
        context.getSharedPreferences("library.refresh", Context.MODE_PRIVATE).edit().clear().apply()
        context.getSharedPreferences("pdf.reader", Context.MODE_PRIVATE).edit().clear().apply()
        ShortcutPreferences.save(context, emptyMap())
    }

    fun pinned(context: Context): PinnedPalette? {
        val raw = prefs(context).getString("pinned", null) ?: return null
        // Malformed JSON, a missing id or colors key, or a non-integer color makes the whole read
        // return null.
        return runCatching {
            val value = JSONObject(raw)
            PinnedPalette(
                id = value.getString("id"),
                colors = List(value.getJSONArray("colors").length()) { value.getJSONArray("colors").getInt(it) }
            )
        }.getOrNull()
    }

    fun position(context: Context): Offset? {
        val values = prefs(context)
        // Only paletteX decides whether a position exists; a missing paletteY then reads as 0.
        if (!values.contains("paletteX")) return null
        return Offset(values.getFloat("paletteX", 0f), values.getFloat("paletteY", 0f))
    }

    fun savePinned(context: Context, palette: PinnedPalette?, position: Offset?) {
        val values = prefs(context).edit()
        if (palette == null) {
            values.remove("pinned")
        } else {
            values.putString("pinned", JSONObject().put("id", palette.id).put("colors", JSONArray(palette.colors)).toString())
        }
        // A null position leaves stored coordinates untouched, so the last position survives
        // unpinning.
        if (position != null) values.putFloat("paletteX", position.x).putFloat("paletteY", position.y)
        values.apply()
    }
    // ── Custom palette ──
    fun defaultColors(): List<PaletteEntry> = listOf(
        0xFF000000L, 0xFFDB292BL, 0xFFF5751FL, 0xFFF7CC1AL,
        0xFF33B04AL, 0xFF2966F2L, 0xFF7330C7L
    ).map { PaletteEntry(argb = it.toInt()) }

    /**
     * Nothing stored gives defaultColors, and one malformed entry discards the whole list for
     * them; their ARGB literals are Longs narrowed by toInt, so opaque black becomes a negative
     * Int.
     */
    fun colors(context: Context): List<PaletteEntry> {
        val raw = prefs(context).getString("customPalette", null) ?: return defaultColors()
        return runCatching {
            val array = JSONArray(raw)
            List(array.length()) { index ->
                val value = array.getJSONObject(index)
                PaletteEntry(value.getString("id"), value.getInt("argb"))
            }
        }.getOrElse { defaultColors() }
    }

    fun setColors(context: Context, colors: List<PaletteEntry>) {
        val array = JSONArray()
        // Each entry is written as an object with id and argb, the shape colors reads back.
        colors.forEach { array.put(JSONObject().put("id", it.id).put("argb", it.argb)) }
        prefs(context).edit().putString("customPalette", array.toString()).apply()
    }
}
