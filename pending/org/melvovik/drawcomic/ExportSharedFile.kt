/*
 * Renders the drawing over the background into one bitmap, then returns a share file made from it,
 * or saves it to the gallery and returns null.
 */
package org.melvovik.drawcomic

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import org.melvovik.drawcomic.drawing.CanvasImageRenderer
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot

private fun exportSharedFile(
    drawing: DrawingDocumentSnapshot,
    background: Bitmap,
    referenceOpacity: Float,
    website: String,
    share: Boolean,
    context: Context,
): File? {
    val finalImage = CanvasImageRenderer.export(
        drawing,
        background,
        referenceOpacity,
        website,
    )
    return try {
        if (share) {
            prepareShareFile(context, finalImage)
        } else {
            saveBitmapToGallery(context, finalImage).getOrThrow()
            null
        }
    } finally {
        // Runs even when getOrThrow rethrows a failed save, so the rendered bitmap is freed on
        // every path.
        finalImage.recycle()
    }
}
