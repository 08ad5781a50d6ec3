/*
 * Gets a thumbnail bitmap: the open artwork is rendered from its drawing and reference, otherwise
 * the saved file is decoded; any result is cached in covers under coverKey.
 */
package org.melvovik.drawcomic

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import org.melvovik.drawcomic.drawing.CanvasImageRenderer

internal suspend fun ArtworkStore.loadThumbnail(
    current: Artwork?,
    info: ArtworkInfo,
    inTrash: Boolean,
    coverKey: Pair<ArtworkInfo, Boolean>,
): Bitmap? {
    val bitmap =
        if (current == null) {
            BitmapFactory.decodeFile(thumbnailFile(info.id, inTrash).absolutePath)
        } else {
            CanvasImageRenderer.thumbnail(
                current.drawing,
                current.reference?.bitmap,
                current.referenceOpacity,
            )
        }
    // A null result is not cached.
    bitmap?.let { covers.put(coverKey, it) }
    return bitmap
}
