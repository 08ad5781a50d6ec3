package org.melvovik.drawcomic

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope

internal suspend fun ProduceStateScope<Bitmap?>.loadThumbnail(store: ArtworkStore, info: ArtworkInfo, viewingTrash: MutableState<Boolean>) {
    // Reads the trash flag once, before suspending, so the lookup uses the view shown at load
    // start.
    val trash = viewingTrash.value
    value = store.thumbnail(info, trash)
}
