package org.melvovik.drawcomic

import kotlinx.collections.immutable.persistentListOf
import org.melvovik.drawcomic.drawing.CanvasImageRenderer
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import org.melvovik.drawcomic.drawing.DrawingLayer

internal class LayerPreviewRenderer(
    private val drawing: DrawingDocumentSnapshot,
    private val layer: DrawingLayer,
) {
    /**
     * Renders a copy holding only this layer, forced visible at full opacity, so hidden or faded
     * layers still show. Output is 144 px on its longer side, on a transparent background.
     */
    suspend fun render() = CanvasImageRenderer.render(
        drawing = drawing.copy(
            layers = persistentListOf(layer.copy(visible = true, opacity = 1f)),
            activeLayerId = layer.id,
        ),
        null,
        0f,
        longEdge = 144,
        transparent = true,
    )
}
