package org.melvovik.drawcomic

import androidx.compose.runtime.MutableState
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot

internal class OpacityCommitAction(
    private val onLayerOpacityCommit: (DrawingDocumentSnapshot) -> Unit,
    private val startOpacity: MutableState<DrawingDocumentSnapshot?>,
) : () -> Unit {
    override fun invoke() {
        // Does nothing when no change has started. Clearing the snapshot lets the next drag record
        // a fresh start.
        startOpacity.value?.let(onLayerOpacityCommit)
        startOpacity.value = null
    }
}
