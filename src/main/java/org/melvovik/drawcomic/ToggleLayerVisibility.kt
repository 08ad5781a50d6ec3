/*
 * Flips a layer's visible flag through onChange with true, building the new layer from the one
 * captured at construction and replacing it in the snapshot.
 */
package org.melvovik.drawcomic

import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import org.melvovik.drawcomic.drawing.DrawingLayer

class ToggleLayerVisibility(

    private val onChange: (Boolean, (DrawingDocumentSnapshot) -> DrawingDocumentSnapshot) -> Unit,

    private val layer: DrawingLayer,

) : () -> Unit {
    override fun invoke() {
        onChange(true) { snapshot -> snapshot.replaceLayer(layer.copy(visible = !layer.visible)) }
    }
}
