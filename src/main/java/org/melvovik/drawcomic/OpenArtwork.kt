/*
 * Opens an artwork in the store, passing only its id.
 */
package org.melvovik.drawcomic

internal suspend fun openArtwork(store: ArtworkStore, info: ArtworkInfo) {
    store.open(info.id)
}
