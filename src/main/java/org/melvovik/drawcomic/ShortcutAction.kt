/*
 * Lists the commands that can take a keyboard shortcut, each with a title string resource and
 * either a drawing brush or an icon, and gives each a default chord. The companion builds those
 * defaults once by looking each character up in ShortcutChord.keys, so a default can use only a
 * key that map labels. Entry order matters: the brush group and the brush key string both take the
 * first eleven entries by index, so those must stay the brushes.
 */
package org.melvovik.drawcomic

import android.view.KeyEvent
import org.melvovik.drawcomic.model.DrawingBrush

enum class ShortcutAction(
    val label: Int,
    val icon: Int? = null,
    val brush: DrawingBrush? = null
) {
    Pencil(R.string.tool_pencil, brush = DrawingBrush.Pencil),
    Watercolor(R.string.tool_watercolor, brush = DrawingBrush.Watercolor),
    Crayon(R.string.tool_crayon, brush = DrawingBrush.Crayon),
    Gel(R.string.tool_gel_pen, brush = DrawingBrush.GelPen),
    Technical(R.string.tool_technical_pen, brush = DrawingBrush.TechnicalPen),
    GPen(R.string.tool_g_pen, brush = DrawingBrush.GPen),
    Chisel(R.string.tool_chisel_marker, brush = DrawingBrush.ChiselMarker),
    Airbrush(R.string.tool_airbrush, brush = DrawingBrush.Airbrush),
    Ink(R.string.tool_ink_pen, brush = DrawingBrush.InkPen),
    Felt(R.string.tool_felt_marker, brush = DrawingBrush.FeltMarker),
    Reed(R.string.tool_reed_pen, brush = DrawingBrush.ReedPen),
    Palette(R.string.sheet_brush_color_title, R.drawable.nav_palette),
    Thinner(R.string.tool_size, R.drawable.nav_minus),
    Thicker(R.string.tool_size, R.drawable.nav_plus),
    Eraser(R.string.tool_eraser, brush = DrawingBrush.Eraser),
    Fill(R.string.tool_fill, R.drawable.canvas_fill),
    Lasso(R.string.tool_lasso, R.drawable.ic_tool_lasso),
    Undo(R.string.command_undo, R.drawable.canvas_undo),
    Redo(R.string.command_redo, R.drawable.canvas_redo),
    Layers(R.string.tool_layers, R.drawable.canvas_layers),
    AddLayer(R.string.layer_add, R.drawable.nav_add_layer),
    ZoomIn(R.string.keyboard_zoom_in, R.drawable.nav_zoom_in),
    ZoomOut(R.string.keyboard_zoom_out, R.drawable.nav_zoom_out),
    Fit(R.string.keyboard_fit, R.drawable.nav_zoom_fit),
    Focus(R.string.canvas_enter_focus_mode, R.drawable.canvas_focus_up),
    Reference(R.string.content_description_reference_toggle, R.drawable.ic_reference_to_corner),
    Templates(R.string.command_pick_template, R.drawable.canvas_gallery),
    Artworks(R.string.artwork_center, R.drawable.canvas_folder),
    NewArtwork(R.string.artwork_new, R.drawable.nav_plus),
    Export(R.string.export_title, R.drawable.canvas_share),
    MoreTools(R.string.tools_more, R.drawable.canvas_more),
    Settings(R.string.tool_settings, R.drawable.nav_settings);

    /**
     * getValue throws for an action with no default, so each new entry needs a bind call in
     * Defaults.
     */
    val default: ShortcutChord get() = Defaults.getValue(this)
    /**
     * Thinner and Thicker share one label resource; this suffix is the text that tells them apart.
     */
    val titleSuffix: String
        get() = when (this) {
            Thinner -> " −0.1"
            Thicker -> " +0.1"
            else -> ""
        }
    companion object {
        /**
         * Groups keep insertion order; subList(0, 11) covers Pencil through Reed, and each entry
         * sits in exactly one group.
         */
        val groups: LinkedHashMap<Int, List<ShortcutAction>> = linkedMapOf(
            R.string.sheet_brushes_title to entries.subList(0, 11),
            R.string.tools_drawing_group to listOf(Palette, Thinner, Thicker, Eraser, Fill, Lasso),
            R.string.keyboard_edit to listOf(Undo, Redo),
            R.string.tool_layers to listOf(Layers, AddLayer),
            R.string.keyboard_view to listOf(ZoomIn, ZoomOut, Fit, Focus, Reference, Templates),
            R.string.artwork_center to listOf(Artworks, NewArtwork, Export),
            R.string.tool_settings to listOf(MoreTools, Settings)
        )
        /**
         * Every default here is a distinct chord, so once load has dropped clashing stored
         * bindings the result has no clashes; a new default must avoid the chords already used.
         */
        private val Defaults = buildMap<ShortcutAction, ShortcutChord> {
            // The eleven brushes take these keys in entry order.
            "PWCI1234567".forEachIndexed { i, char -> bind(ShortcutAction.entries[i], char) }
            bind(Palette, 'B'); bind(Thinner, '['); bind(Thicker, ']'); bind(Eraser, 'E'); bind(Fill, 'G'); bind(Lasso, 'L')
            bind(Undo, 'Z', ctrl); bind(Redo, 'Z', ctrlShift); bind(Layers, 'Y'); bind(AddLayer, 'N', ctrlShift)
            bind(ZoomIn, '=', ctrl); bind(ZoomOut, '-', ctrl); bind(Fit, '0', ctrl); bind(Focus, 'F'); bind(Reference, 'R'); bind(Templates, 'T')
            bind(Artworks, 'O', ctrl); bind(NewArtwork, 'N', ctrl); bind(Export, 'E', ctrlShift); bind(MoreTools, '/'); bind(Settings, ',', ctrl)
        }
        /**
         * Finds the key code whose label in ShortcutChord.keys equals the character; '-' also
         * matches the '−' label used for the minus key. first throws when nothing matches, which
         * fails the companion's initialisation.
         */
        private fun MutableMap<ShortcutAction, ShortcutChord>.bind(
            action: ShortcutAction, char: Char, modifiers: Int = 0
        ) {
            put(
                action, ShortcutChord.keys.entries
                    .first { it.value == char.toString() || char == '-' && it.value == "−" }
                    .key.let { key -> ShortcutChord(key, modifiers) }
            )
        }
        private const val ctrl: Int = KeyEvent.META_CTRL_ON
        private const val ctrlShift: Int = KeyEvent.META_CTRL_ON or KeyEvent.META_SHIFT_ON
    }
}
