/*
 * Provides canvas-view helpers (a laid-out TraceDrawingCanvasView, a synthetic one-finger drag and
 * a pencil stroke builder) and uses them to check the eraser against a locked layer. canvasView
 * sizes the view to the document before restoring it, so touch coordinates equal document
 * coordinates. In the test, a whole-stroke eraser drag crosses a stroke on a locked layer, and the
 * snapshot afterwards must equal the original document.
 */
package org.melvovik.drawcomic.drawing

import android.app.Activity
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import kotlinx.collections.immutable.persistentListOf
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.melvovik.drawcomic.model.DrawingBrush
import org.melvovik.drawcomic.model.EraserBehavior
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A laid-out canvas on [document]; its size equals the view's, so screen and document points match. */
internal fun canvasView(document: DrawingDocumentSnapshot = DrawingDocumentSnapshot(emptyList(), 800, 600)): TraceDrawingCanvasView =
    TraceDrawingCanvasView(Robolectric.buildActivity(Activity::class.java).setup().get()).apply {
        // The layout takes its bounds from the document's width and height, before the drawing is
        // restored into the view.
        layout(0, 0, document.width, document.height)
        restoreDrawing(document)
    }

/** One touch gesture through [points]: down at the first, moves, up at the last. */
internal fun TraceDrawingCanvasView.drag(vararg points: Pair<Float, Float>) {
    // Every event shares this down time, and each point's event time is 16 ms after the previous
    // one, so index 2 is at start + 32.
    val start = SystemClock.uptimeMillis()
    fun send(action: Int, index: Int) = dispatchTouchEvent(
        MotionEvent.obtain(start, start + index * 16L, action, points[index].first, points[index].second, 0),
    )
    send(MotionEvent.ACTION_DOWN, 0)
    for (index in 1 until points.size) send(MotionEvent.ACTION_MOVE, index)
    // ACTION_UP repeats the last point's coordinates, so a two-point drag sends down, one move and
    // up.
    send(MotionEvent.ACTION_UP, points.lastIndex)
}

/**
 * A black pencil stroke, 10 wide unless given, through the points, with
 * PRECISION_GRAPHITE_VERSION.
 */
internal fun pencil(vararg points: Pair<Float, Float>, width: Float = 10f) =
    StrokeSnapshot(DrawingBrush.Pencil, width, Color.BLACK, points.map { StrokePoint(it.first, it.second) }, PRECISION_GRAPHITE_VERSION)

/** Eraser behaviours (job 3) on the canvas view. */
@RunWith(RobolectricTestRunner::class)
class EraserTest {
    // A horizontal line at y = 200 from x = 100 to 300.
    private val upper = pencil(100f to 200f, 300f to 200f)

    @Test
    fun aLockedLayerIsNotErased() {
        val layer = DrawingLayer(id = "drawing", locked = true, strokes = persistentListOf(upper))
        val document = DrawingDocumentSnapshot(persistentListOf(layer), "drawing", 800, 600)
        val view = canvasView(document)
        view.setActiveTool(DrawingBrush.Eraser, 20f, Color.BLACK, EraserBehavior.WholeStroke)
        // The vertical drag at x = 200 crosses the line at (200, 200), so the stroke survives only
        // because its layer is locked.
        view.drag(200f to 150f, 200f to 250f)
        assertEquals(document, view.drawingSnapshot())
    }
}
