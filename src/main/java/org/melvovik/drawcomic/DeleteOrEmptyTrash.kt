package org.melvovik.drawcomic

// Permanently deletes one trashed artwork, or the entire trash when id is null.
internal suspend fun deleteOrEmptyTrash(store: ArtworkStore, id: String?) {
    if (id != null) store.deletePermanently(id) else store.emptyTrash()
}
