/*
 * Draws the grid cell at an index as an unselected palette dot for the entry at that index in
 * items. Clicking the dot does nothing, and removing it reports colors without that entry through
 * onChange.
 */
package org.melvovik.drawcomic

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class PaletteItemContent(
    private val items: List<PaletteEntry>,
    private val onChange: (List<PaletteEntry>) -> Unit,
    private val colors: List<PaletteEntry>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val entry = items[index]
        PaletteDot(
            argb = entry.argb,
            selected = false,
            onClick = CustomPaletteEditorNoop,
            onRemove = remember(onChange, colors, entry) {
                CustomPaletteEditorRemove(onChange, colors, entry)
            },
        )
    }
}
