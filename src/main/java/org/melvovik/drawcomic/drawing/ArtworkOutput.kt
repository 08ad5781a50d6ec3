/*
 * Holds export settings and derives the file extension, the MIME type and the pixel length of the
 * output's longer edge.
 */
package org.melvovik.drawcomic.drawing

import kotlin.math.max

data class ArtworkOutput(
    val format: ExportFormat = ExportFormat.Png,
    val size: ExportSize = ExportSize.Standard,
    val transparent: Boolean = false,
    val includeReference: Boolean = true,
    val pdfRendering: PdfRendering = PdfRendering.Texture
) {
    val isPng: Boolean get() = format == ExportFormat.Png
    val isVectorPdf: Boolean get() = format == ExportFormat.Pdf && pdfRendering == PdfRendering.Vector
    val extension: String get() = if (isPng) "png" else "pdf"
    val mimeType: String get() = if (isPng) "image/png" else "application/pdf"

    /**
     * PNG and vector PDF follow the chosen size. Otherwise the edge is four times the drawing's
     * longer side, capped at 8192 but never below that side: 3000 gives 8192, and 9000 stays 9000.
     */
    fun edge(drawing: DrawingDocumentSnapshot): Int {
        val base = max(drawing.width, drawing.height)
        return when {
            isPng || isVectorPdf -> when (size) {
                ExportSize.Standard -> CanvasImageRenderer.standardEdge(drawing)
                ExportSize.Original -> base
                ExportSize.Ultra -> 8192
            }
            else -> (base * 4).coerceAtMost(8192).coerceAtLeast(base)
        }
    }
}
