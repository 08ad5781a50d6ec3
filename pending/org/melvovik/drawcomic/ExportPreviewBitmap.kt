package org.melvovik.drawcomic

import android.graphics.Bitmap
import java.io.File
import org.melvovik.drawcomic.drawing.ArtworkExporter

/**
 * Output, reference and website come from the request; the drawing and reference opacity come from
 * the artwork.
 */
internal suspend fun exportPreviewBitmap(
    cache: File,
    request: ExportPreviewRequest,
    artwork: Artwork,
): Bitmap = ArtworkExporter.preview(
    cache = cache,
    output = request.output,
    drawing = artwork.drawing,
    reference = request.reference,
    referenceOpacity = artwork.referenceOpacity,
    website = request.website,
)
