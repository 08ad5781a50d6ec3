/*
 * Renders only the document's active layer, forced visible at full opacity, into a new ARGB bitmap
 * of the requested size. Drawing checks the calling scope for cancellation.
 */
package org.melvovik.drawcomic.drawing

import android.graphics.Bitmap
import android.graphics.Canvas
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.loadActiveInkImage(
    base: DrawingDocumentSnapshot,
    targetWidth: Int,
    targetHeight: Int,
): Bitmap {
    val layer = base.activeLayer.copy(visible = true, opacity = 1f)
    val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
    return try {
        val canvas = Canvas(bitmap)
        // Maps document coordinates onto the target size; a 2000×1000 document drawn at 500×250
        // scales by 0.25 on both axes.
        canvas.scale(
            targetWidth.toFloat() / base.width.toFloat(),
            targetHeight.toFloat() / base.height.toFloat(),
        )
        ArtworkPainter(base).drawLayers(
            canvas = canvas,
            layers = listOf(layer),
            check = {
                ensureActive()
            },
        )
        bitmap
    } catch (cause: Throwable) {
        bitmap.recycle()
        throw cause
    }
}
