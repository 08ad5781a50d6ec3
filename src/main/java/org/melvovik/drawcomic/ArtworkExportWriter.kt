/*
 * Writes the drawing to a file through ArtworkExporter, optionally with a reference bitmap
 * underneath, and pushes progress into a Compose state.
 */
package org.melvovik.drawcomic

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import java.io.File
import org.melvovik.drawcomic.drawing.ArtworkExporter
import org.melvovik.drawcomic.drawing.ArtworkOutput
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot

suspend fun writeExport(
    reference: Bitmap?,
    settings: ArtworkOutput,
    artwork: Artwork,
    drawing: DrawingDocumentSnapshot,
    target: File,
    website: String?,
    progress: MutableState<Float>,
) {
    // A reference is exported only when a bitmap is given and the settings include it.
    val exported =
        if (reference == null || !settings.includeReference) {
            null
        } else {
            // The artwork's reference is rendered at the export edge, capped at 5,600, falling
            // back to the given bitmap when that yields null.
            artwork.reference?.exportBitmap(settings.edge(drawing).coerceAtMost(5_600))
                ?: reference
        }
    // The finally below releases a rendered copy even when writing throws.
    try {
        ArtworkExporter.write(
            target = target,
            settings = settings,
            drawing = drawing,
            reference = exported,
            opacity = artwork.referenceOpacity,
            website = website.takeIf { settings.isPng },
            progress = { progress.value = it },
        )
    } finally {
        // Only recycle the temporary export copy, never the shared reference bitmaps.
        exported?.takeIf { it !== reference && it !== artwork.reference?.bitmap }?.recycle()
    }
}
