/*
 * Holds an identifier with its list of pinned colour values.
 */
package org.melvovik.drawcomic

internal data class PinnedPalette(
    val id: String,
    val colors: List<Int>,
)
