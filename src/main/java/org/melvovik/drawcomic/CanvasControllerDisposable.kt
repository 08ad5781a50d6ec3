/*
 * Clears both change callbacks on the trace canvas controller when the Compose effect that
 * returned this result is disposed.
 */
package org.melvovik.drawcomic

import androidx.compose.runtime.DisposableEffectResult

import org.melvovik.drawcomic.drawing.TraceCanvasController

internal class CanvasControllerDisposable(
    private val canvasController: TraceCanvasController
) : DisposableEffectResult {
    override fun dispose() {
        canvasController.onDrawingDidChange = null
        canvasController.onViewportDidChange = null
    }
}
