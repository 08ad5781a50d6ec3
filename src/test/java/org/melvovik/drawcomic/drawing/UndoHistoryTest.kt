/*
 * Checks the canvas view's undo limits. At most 64 live edits can be undone. Restoring a one-layer
 * drawing rebuilds at most 32 steps, and restoring one with several layers rebuilds none. Each
 * test drags strokes or restores a DrawingDocumentSnapshot, then counts or compares the strokes of
 * drawingSnapshot.
 */
package org.melvovik.drawcomic.drawing

import android.graphics.Color
import kotlinx.collections.immutable.persistentListOf
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.melvovik.drawcomic.model.DrawingBrush
import org.robolectric.RobolectricTestRunner

/** The canvas history (job 6): 64 edits, and 32 steps rebuilt when a drawing is restored. */
@RunWith(RobolectricTestRunner::class)
class UndoHistoryTest {
    private fun TraceDrawingCanvasView.strokeCount() = drawingSnapshot().strokes.size

    @Test
    fun undoReachesBackAtMost64Strokes() {
        val view = canvasView(DrawingDocumentSnapshot(emptyList(), 400, 300))
        view.setActiveTool(DrawingBrush.Pencil, 2f, Color.BLACK)
        // The 66 strokes step down by 4, from y 10 to y 270.
        repeat(66) { view.drag(20f to 4f * it + 10f, 40f to 4f * it + 10f) }
        assertEquals(66, view.strokeCount())
        repeat(70) { view.undo() }
        // Only 64 of the 70 undos take effect, which leaves the 2 oldest strokes.
        assertEquals(2, view.strokeCount())
        repeat(70) { view.redo() }
        assertEquals(66, view.strokeCount())
        // A new edit after an undo drops the redo steps.
        view.undo()
        view.drag(20f to 290f, 40f to 290f)
        // The redo finds nothing, so the count stays 66 and the last stroke is the new one at y
        // 290.
        view.redo()
        assertEquals(66, view.strokeCount())
        assertEquals(290f, view.drawingSnapshot().strokes.last().points.first().y)
    }

    @Test
    fun restoringADrawingRebuildsAtMost32UndoSteps() {
        val strokes = List(40) { pencil(10f to it + 10f, 300f to it + 10f) }
        val view = canvasView(DrawingDocumentSnapshot(strokes, 400, 300))
        repeat(40) { view.undo() }
        // 40 restored strokes give only 32 undo steps, so the first 8 strokes remain.
        assertEquals(strokes.take(8), view.drawingSnapshot().strokes)
        // With several layers nothing is rebuilt.
        val layers = persistentListOf(DrawingLayer("a", strokes = strokes), DrawingLayer("b"))
        view.restoreDrawing(DrawingDocumentSnapshot(layers, "a", 400, 300))
        // This undo changes nothing: all 40 strokes remain.
        view.undo()
        assertEquals(strokes, view.drawingSnapshot().strokes)
    }
}
