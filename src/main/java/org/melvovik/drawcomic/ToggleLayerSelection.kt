/*
 * Handles a tap on a layer row: in editing mode it toggles the row in the multi-selection set,
 * otherwise it clears the opacity target and makes the layer active.
 */
package org.melvovik.drawcomic

import androidx.compose.runtime.MutableState
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import org.melvovik.drawcomic.drawing.DrawingLayer

class ToggleLayerSelection(

    private val checked: Boolean,

    private val layer: DrawingLayer,

    private val onChange: (Boolean, (DrawingDocumentSnapshot) -> DrawingDocumentSnapshot) -> Unit,

    private val editing: MutableState<Boolean>,

    private val selectedIds: MutableState<Set<String>>,

    private val opacityTarget: MutableState<String?>,

) : () -> Unit {
    override fun invoke() {
        if (editing.value) {
            // The direction comes from the checked flag captured at construction: checked removes
            // the id, unchecked adds it, and adding an id already present leaves the set
            // unchanged.
            selectedIds.value = if (checked) selectedIds.value - layer.id else selectedIds.value + layer.id
        } else {
            opacityTarget.value = null
            onChange(false) { snapshot -> snapshot.copy(activeLayerId = layer.id) }
        }
    }
}
