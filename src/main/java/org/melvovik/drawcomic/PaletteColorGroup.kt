/*
 * Bundles a title resource id with its colour ints; private, so only this file can use it.
 */
package org.melvovik.drawcomic

private data class PaletteColorGroup(
    val titleRes: Int,
    val colors: List<Int>,
)
