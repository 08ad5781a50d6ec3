package org.melvovik.drawcomic

import java.util.UUID

/** One paint swatch: an id and its ARGB colour. */
data class PaletteEntry(
    val id: String = UUID.randomUUID().toString(),
    val argb: Int,
)
