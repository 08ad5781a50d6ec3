package org.melvovik.drawcomic

import android.net.Uri

// Exports an artwork's original to the given Uri.
internal suspend fun exportOriginal(store: ArtworkStore, id: String, uri: Uri) {
    store.export(id, uri)
}
