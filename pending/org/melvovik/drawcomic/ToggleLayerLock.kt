package org.melvovik.drawcomic

import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import org.melvovik.drawcomic.drawing.DrawingLayer

class ToggleLayerLock(

    private val layer: DrawingLayer,

) : (DrawingDocumentSnapshot) -> DrawingDocumentSnapshot {
    override fun invoke(snapshot: DrawingDocumentSnapshot): DrawingDocumentSnapshot {
        // Toggles relative to the layer captured at construction, not the snapshot's copy.
        return snapshot.replaceLayer(layer.copy(locked = !layer.locked))
    }
}
