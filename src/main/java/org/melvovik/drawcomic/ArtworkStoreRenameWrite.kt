/*
 * Loads the full artwork by id and writes it back with the renamed info.
 */
package org.melvovik.drawcomic

internal suspend fun ArtworkStore.writeRenamedArtwork(id: String, renamed: ArtworkInfo) {
    write(load(id).copy(info = renamed), false)
}
