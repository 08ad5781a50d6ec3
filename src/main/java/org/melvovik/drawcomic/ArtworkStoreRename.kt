/*
 * Renames an artwork: the open one through update, any other by rewriting its stored copy on the
 * IO dispatcher and swapping it into the library list.
 */
package org.melvovik.drawcomic

import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ArtworkStore.renameArtwork(name: String, id: String) {
    val existing = library.value.active.firstOrNull { it.id == id } ?: return
    if (existing.name == name) return
    if (library.value.current?.info?.id == id) {
        update(id, true, false) { it.copy(info = it.info.copy(name = name)) }
        return
    }
    // Keep the modification time strictly increasing even if the clock lags behind.
    val renamed = existing.copy(
        modifiedAt = max(System.currentTimeMillis(), existing.modifiedAt + 1L),
        name = name
    )
    flushPending()
    withContext(Dispatchers.IO) {
        writeRenamedArtwork(id, renamed)
    }
    // Reads the library again after the write, since it may have changed during the suspension;
    // the list is then re-sorted.
    val latest = library.value
    mutableLibrary.value = latest.copy(
        active = latest.active.map { if (it.id == id) renamed else it }.sorted()
    )
}
