/*
 * Ends an opacity drag. If a pre-drag snapshot was saved, it is passed to onLayerOpacityCommit.
 * The snapshot is then cleared so that the next drag records a fresh one.
 */
package org.melvovik.drawcomic

import androidx.compose.runtime.MutableState
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot

internal class OpacityCommitAction(
    private val onLayerOpacityCommit: (DrawingDocumentSnapshot) -> Unit,
    private val drawingBeforeDrag: MutableState<DrawingDocumentSnapshot?>,
) : () -> Unit {
    override fun invoke() {
        drawingBeforeDrag.value?.let(onLayerOpacityCommit)
        drawingBeforeDrag.value = null
    }
}
