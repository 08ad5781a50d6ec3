/*
 * Holds an optional current artwork with active and trashed metadata lists, defaulting to null and
 * empty.
 */
package org.melvovik.drawcomic

data class ArtworkLibrary(
    val current: Artwork? = null,
    val active: List<ArtworkInfo> = emptyList(),
    val trash: List<ArtworkInfo> = emptyList(),
)
