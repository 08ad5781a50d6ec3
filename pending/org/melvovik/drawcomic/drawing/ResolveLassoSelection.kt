/*
 * Finds, off the main thread, the non-eraser target strokes that intersect the lasso region. It
 * then hands that set and the current snapshots to resolveLassoShow.
 */
package org.melvovik.drawcomic.drawing

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun TraceDrawingCanvasView.resolveLassoSelection(
    target: List<RuntimeStroke>,
    region: LassoHitRegion,
    current: List<StrokeSnapshot>,
) {
    val matches = withContext(Dispatchers.Default) {
        target.asSequence().mapIndexedNotNull { index, stroke ->
            // Check for cancellation every 128 strokes.
            if ((index and 0x7f) == 0) ensureActive()
            // Erasers are never selected, whatever they overlap.
            stroke.takeUnless { it.brush.isEraser }
                ?.takeIf { region.intersects(it.toSnapshot()) }
        }.toSet()
    }
    resolveLassoShow(current, matches)
}
