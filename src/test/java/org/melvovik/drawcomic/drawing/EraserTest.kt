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
        layout(0, 0, document.width, document.height)
        restoreDrawing(document)
    }

/** One touch gesture through [points]: down at the first, moves, up at the last. */
internal fun TraceDrawingCanvasView.drag(vararg points: Pair<Float, Float>) {
    val start = SystemClock.uptimeMillis()
    fun send(action: Int, index: Int) = dispatchTouchEvent(
        MotionEvent.obtain(start, start + index * 16L, action, points[index].first, points[index].second, 0),
    )
    send(MotionEvent.ACTION_DOWN, 0)
    for (index in 1 until points.size) send(MotionEvent.ACTION_MOVE, index)
    send(MotionEvent.ACTION_UP, points.lastIndex)
}

internal fun pencil(vararg points: Pair<Float, Float>, width: Float = 10f) =
    StrokeSnapshot(DrawingBrush.Pencil, width, Color.BLACK, points.map { StrokePoint(it.first, it.second) }, PRECISION_GRAPHITE_VERSION)

/** Eraser behaviours (job 3) on the canvas view. */
@RunWith(RobolectricTestRunner::class)
class EraserTest {
    private val upper = pencil(100f to 200f, 300f to 200f)
    private val lower = pencil(100f to 400f, 300f to 400f)

    @Test
    fun aWholeStrokeEraserRemovesTheStrokesItTouches() {
        val view = canvasView(DrawingDocumentSnapshot(listOf(upper, lower), 800, 600))
        view.setActiveTool(DrawingBrush.Eraser, 20f, Color.BLACK, EraserBehavior.WholeStroke)
        // Touch distance: (pencil width 10 × 1.08 + eraser 20) / 2 = 15.4.
        view.drag(200f to 216f, 200f to 250f, 200f to 290f)
        assertEquals(listOf(upper, lower), view.drawingSnapshot().strokes)
        view.drag(200f to 214f, 200f to 250f, 200f to 290f)
        assertEquals(listOf(lower), view.drawingSnapshot().strokes)
        // A tap is a one-point eraser.
        view.drag(150f to 400f)
        assertEquals(emptyList<StrokeSnapshot>(), view.drawingSnapshot().strokes)
    }

    @Test
    fun aPartialEraserIsKeptAsInkThatWholeStrokeErasingLeaves() {
        val view = canvasView(DrawingDocumentSnapshot(listOf(upper), 800, 600))
        view.setActiveTool(DrawingBrush.Eraser, 20f, Color.BLACK, EraserBehavior.Partial)
        view.drag(200f to 150f, 200f to 200f, 200f to 250f)
        val (kept, eraser) = view.drawingSnapshot().strokes
        assertEquals(upper, kept)
        assertEquals(DrawingBrush.Eraser, eraser.brush)
        assertEquals(FILLED_ERASER_TAP_VERSION, eraser.renderingVersion)
        assertEquals(listOf(200f to 150f, 200f to 200f, 200f to 250f), eraser.points.map { it.x to it.y })

        view.setActiveTool(DrawingBrush.Eraser, 20f, Color.BLACK, EraserBehavior.WholeStroke)
        view.drag(150f to 150f, 250f to 250f)
        assertEquals(listOf(eraser), view.drawingSnapshot().strokes)
    }

    @Test
    fun aLockedLayerIsNotErased() {
        val layer = DrawingLayer(id = "drawing", locked = true, strokes = persistentListOf(upper))
        val document = DrawingDocumentSnapshot(persistentListOf(layer), "drawing", 800, 600)
        val view = canvasView(document)
        view.setActiveTool(DrawingBrush.Eraser, 20f, Color.BLACK, EraserBehavior.WholeStroke)
        view.drag(200f to 150f, 200f to 250f)
        assertEquals(document, view.drawingSnapshot())
    }
}
