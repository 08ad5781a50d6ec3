/*
 * Restores an artwork by passing its id to move with a false flag.
 */
package org.melvovik.drawcomic

internal suspend fun ArtworkStore.restoreArtwork(id: String) {
    move(id, false)
}
