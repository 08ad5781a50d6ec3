/*
 * When invoked, passes onChange a new list holding colors without every entry whose id equals
 * entry's id, so entries with duplicate ids all go.
 */
package org.melvovik.drawcomic

class CustomPaletteEditorRemove(
    private val onChange: (List<PaletteEntry>) -> Unit,
    private val colors: List<PaletteEntry>,
    private val entry: PaletteEntry,
) : () -> Unit {
    override fun invoke() {
        onChange(colors.filter { it.id != entry.id })
    }
}
