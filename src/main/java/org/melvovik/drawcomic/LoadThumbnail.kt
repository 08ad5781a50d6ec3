package org.melvovik.drawcomic

import android.graphics.Bitmap

import androidx.compose.runtime.ProduceStateScope

internal suspend fun ProduceStateScope<Bitmap?>.loadThumbnail(store: ArtworkStore, info: ArtworkInfo, trash: Boolean) {
    // The trash flag is the view shown at load start.
    value = store.thumbnail(info, trash)
}
