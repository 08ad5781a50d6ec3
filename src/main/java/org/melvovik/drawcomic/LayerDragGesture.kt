/*
 * Turns a vertical drag on a layer row into one reorder: drag distance accumulates while the
 * finger moves, and a single moveLayer change is sent when the drag ends.
 */
package org.melvovik.drawcomic

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import org.melvovik.drawcomic.drawing.DrawingLayer

suspend fun PointerInputScope.detectLayerDrag(

    changeState: State<(Boolean, (DrawingDocumentSnapshot) -> DrawingDocumentSnapshot) -> Unit>,

    layer: DrawingLayer,

) {
    var accumulatedDrag = 0f
    var targetIndexDelta = 0
    var lastAppliedDelta = 0
    detectDragGestures(
        onDragStart = {
            targetIndexDelta = 0
            lastAppliedDelta = 0
            accumulatedDrag = 0f
        },
        onDragEnd = {
            if (targetIndexDelta != lastAppliedDelta) {
                // The step count is negated, so a downward drag (positive y) requests a negative
                // shift.
                changeState.value(true) { snapshot ->
                    snapshot.moveLayer(layer.id, -targetIndexDelta)
                }
            }
        },
    ) { change, dragAmount ->
        change.consume()
        // Pixels accumulate and the division truncates toward zero: at 2px per dp, a 400px drag
        // gives 400 / 164 = 2 steps, while -100px gives 0, so nothing is sent.
        accumulatedDrag += dragAmount.y
        // Every 82dp of vertical drag shifts the layer by one position.
        targetIndexDelta = (accumulatedDrag / 82.dp.toPx()).toInt()
    }
}
