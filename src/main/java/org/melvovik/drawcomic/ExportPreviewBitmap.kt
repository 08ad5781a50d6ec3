/*
 * Builds an export preview bitmap by combining the request's settings with the artwork's drawing
 * and reference opacity through ArtworkExporter.
 */
package org.melvovik.drawcomic

import android.graphics.Bitmap
import java.io.File
import org.melvovik.drawcomic.drawing.ArtworkExporter

/**
 * The cache directory is passed through unchanged as the exporter's cacheDir.
 */
internal suspend fun exportPreviewBitmap(
    cache: File,
    request: ExportPreviewRequest,
    artwork: Artwork,
): Bitmap = ArtworkExporter.preview(
    cacheDir = cache,
    settings = request.output,
    drawing = artwork.drawing,
    reference = request.reference,
    opacity = artwork.referenceOpacity,
    website = request.website,
)
