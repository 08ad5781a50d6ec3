/*
 * Handles opacity slider changes. On the first change of a drag, it saves the current drawing as
 * the pre-drag snapshot. It then applies each value through onChange with false, and the snapshot
 * stays until the commit action clears it.
 */
package org.melvovik.drawcomic

import androidx.compose.runtime.MutableState
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot

internal class OpacityChangeHandler(
    private val drawing: DrawingDocumentSnapshot,
    private val onChange: (Boolean, (DrawingDocumentSnapshot) -> DrawingDocumentSnapshot) -> Unit,
    private val drawingBeforeDrag: MutableState<DrawingDocumentSnapshot?>,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        if (drawingBeforeDrag.value == null) {
            drawingBeforeDrag.value = drawing
        }
        onChange(false, LayerOpacityTransform(value))
    }
}
