/*
 * A document transform that replaces the active layer with a copy carrying the given opacity, with
 * every other layer field unchanged.
 */
package org.melvovik.drawcomic

import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot

internal class LayerOpacityTransform(
    private val value: Float,
) : (DrawingDocumentSnapshot) -> DrawingDocumentSnapshot {
    override fun invoke(doc: DrawingDocumentSnapshot): DrawingDocumentSnapshot =
        doc.replaceLayer(doc.activeLayer.copy(opacity = value))
}
