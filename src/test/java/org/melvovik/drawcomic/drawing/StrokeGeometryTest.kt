/*
 * Checks that a stroke's brush geometry follows its rendering version, and that lasso selection
 * tests the ink itself rather than its bounding box. StrokeGeometryTest builds RuntimeStroke,
 * BrushStrokeGeometry and LassoHitRegion directly. It checks that each version constant gives its
 * own dab spacing, that a stroke restored from a StrokeSnapshot replays the dabs a live stroke
 * draws, and that fills are hit by their rectangles. CanvasStrokeTest runs the canvas view under
 * Robolectric: it draws with each brush or drags a lasso, then reads the strokes back through
 * drawingSnapshot.
 */
package org.melvovik.drawcomic.drawing

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.melvovik.drawcomic.model.DrawingBrush
import org.robolectric.RobolectricTestRunner

/** Stroke geometry by rendering version, and the ink geometry that decides a lasso selection. */
class StrokeGeometryTest {
    /**
     * Builds a black stroke and returns its brush geometry, which is null where the brush and
     * version pair has none.
     */
    private fun geometry(brush: DrawingBrush, width: Float, version: Int) =
        RuntimeStroke(brush, width, Color.BLACK, version).brushGeometry

    @Test
    fun theRenderingVersionChoosesTheBrushGeometry() {
        // At width 1 the pencil spacing is 0.3 at version 1, 0.25 for the graphite version and
        // 0.16 for precision graphite; version 0 gives no geometry.
        assertEquals(0.16f, geometry(DrawingBrush.Pencil, 1f, PRECISION_GRAPHITE_VERSION)!!.spacing, 1e-6f)
        assertEquals(0.25f, geometry(DrawingBrush.Pencil, 1f, GRAPHITE_RENDERING_VERSION)!!.spacing, 1e-6f)
        assertEquals(0.3f, geometry(DrawingBrush.Pencil, 1f, 1)!!.spacing, 1e-6f)
        assertNull(geometry(DrawingBrush.Pencil, 1f, 0))
        // Watercolor and crayon have their own spacing per version; the gel pen at version 0 and
        // the eraser at the filled-eraser version give no geometry.
        assertEquals(0.38f, geometry(DrawingBrush.Watercolor, 1f, PRECISION_NATURAL_VERSION)!!.spacing, 1e-6f)
        assertEquals(0.6f, geometry(DrawingBrush.Watercolor, 1f, NATURAL_BRUSH_RENDERING_VERSION)!!.spacing, 1e-6f)
        assertEquals(0.22f, geometry(DrawingBrush.Crayon, 1f, PRECISION_NATURAL_VERSION)!!.spacing, 1e-6f)
        assertNull(geometry(DrawingBrush.GelPen, 1f, 0))
        assertNull(geometry(DrawingBrush.Eraser, 20f, FILLED_ERASER_TAP_VERSION))
        // Graphite versions keep the full tilt range; version 1 caps it at 1.35.
        fun firstTilt(version: Int) = geometry(DrawingBrush.Pencil, 1f, version)!!.run {
            // Adds one point tilted 1.5 and reads the tilt its first dab keeps, so any cap shows
            // directly.
            add(StrokePoint(0f, 0f, tilt = 1.5f)); dabs.first().tilt
        }
        assertEquals(1.5f, firstTilt(PRECISION_GRAPHITE_VERSION))
        assertEquals(1.35f, firstTilt(1))
    }

    @Test
    fun aRestoredStrokeReplaysTheDabsOfItsVersion() {
        // Twelve points on a zigzag y of 0, 2, 4, 6, with pressure rising from 0.5 to about 0.96,
        // times 8 apart and a fixed tilt of 0.4.
        val points = List(12) { StrokePoint(it * 3f, (it % 4) * 2f, 0.5f + it / 24f, it * 8L, tilt = 0.4f) }
        val live = BrushStrokeGeometry.forPencil(1f, PRECISION_GRAPHITE_VERSION).apply { points.forEach(::add); finish() }
        val restored = RuntimeStroke.fromSnapshot(StrokeSnapshot(DrawingBrush.Pencil, 1f, Color.BLACK, points, PRECISION_GRAPHITE_VERSION))
        assertEquals(live.dabs, restored.brushGeometry!!.dabs)
        // The same points restored at version 1 must give different dabs, so fromSnapshot draws
        // with the snapshot's version.
        val older = RuntimeStroke.fromSnapshot(StrokeSnapshot(DrawingBrush.Pencil, 1f, Color.BLACK, points, 1))
        assertNotEquals(live.dabs, older.brushGeometry!!.dabs)
    }

    /**
     * A square lasso from (100, 100) to (200, 200).
     */
    private val lasso = LassoHitRegion(listOf(StrokePoint(100f, 100f), StrokePoint(200f, 100f), StrokePoint(200f, 200f), StrokePoint(100f, 200f)))

    /**
     * A gel-pen stroke 4 wide; with no points it is empty ink.
     */
    private fun ink(vararg points: Pair<Float, Float>) =
        StrokeSnapshot(DrawingBrush.GelPen, 4f, Color.BLACK, points.map { StrokePoint(it.first, it.second) })

    @Test
    fun aLassoSelectsInkInsideCrossingOrTouchingItsOutline() {
        // Ink inside, ink crossing both sides, and ink ending on the right edge at x 200 all count
        // as selected.
        assertTrue(lasso.intersects(ink(150f to 150f, 160f to 160f)))
        assertTrue(lasso.intersects(ink(50f to 150f, 250f to 150f)))
        assertTrue(lasso.intersects(ink(250f to 150f, 200f to 150f)))
        // The padded box overlaps the lasso, the ink does not.
        assertTrue(ink(210f to 150f, 240f to 160f).bounds.intersects(InkBounds(100f, 100f, 200f, 200f)))
        // So the lasso must test the stroke's segments, which start 10 past the edge.
        assertFalse(lasso.intersects(ink(210f to 150f, 240f to 160f)))
        // An empty stroke is never selected.
        assertFalse(lasso.intersects(ink()))
    }

    /**
     * The rectangles are flat groups of left, top, right, bottom, all offset by dx and dy.
     */
    private fun fill(vararg rectangles: Int, dx: Float = 0f, dy: Float = 0f) =
        StrokeSnapshot(DrawingBrush.GelPen, 1f, Color.BLACK, emptyList(), fill = FilledArea(rectangles, dx, dy))

    @Test
    fun aLassoSelectsFillsByTheirRectanglesNotTheirBox() {
        assertTrue(lasso.intersects(fill(120, 120, 140, 140)))
        // A rectangle that encloses the whole lasso counts, though no edge of it crosses the
        // outline.
        assertTrue(lasso.intersects(fill(0, 0, 400, 400)))
        // 300..320 shifted by -180 lands at 120..140, inside the lasso, so the offset is applied
        // before the test.
        assertTrue(lasso.intersects(fill(300, 300, 320, 320, dx = -180f, dy = -180f)))
        // A left bar and a bottom bar whose joint box covers the lasso while neither rectangle
        // touches it.
        val frame = fill(0, 0, 50, 400, 0, 350, 400, 400)
        assertEquals(InkBounds(0f, 0f, 400f, 400f), frame.bounds)
        assertFalse(lasso.intersects(frame))
    }
}

/** What the canvas view does with the ink geometry: the versions it stamps, the lasso it resolves. */
@RunWith(RobolectricTestRunner::class)
class CanvasStrokeTest {
    @Test
    fun eachBrushIsDrawnWithItsRenderingVersion() {
        val view = canvasView()
        for (brush in listOf(DrawingBrush.Pencil, DrawingBrush.Watercolor, DrawingBrush.TechnicalPen)) {
            view.setActiveTool(brush, 6f, Color.BLACK)
            view.drag(100f to 100f, 200f to 150f, 300f to 100f)
        }
        // The strokes come back in drawing order: the pencil gets precision graphite, while the
        // watercolor and the technical pen get precision natural.
        assertEquals(
            listOf(PRECISION_GRAPHITE_VERSION, PRECISION_NATURAL_VERSION, PRECISION_NATURAL_VERSION),
            view.drawingSnapshot().strokes.map { it.renderingVersion },
        )
    }

    @Test
    fun aLassoSelectionMovesOnlyWhenDraggedFromInside() {
        // The inside stroke at y 200 falls within the lasso drawn below; the outside stroke at y
        // 400 lies under it.
        val inside = pencil(100f to 200f, 300f to 200f)
        val outside = pencil(100f to 400f, 300f to 400f)
        val view = canvasView(DrawingDocumentSnapshot(listOf(inside, outside), 800, 600))
        view.setActiveTool(DrawingBrush.Pencil, 6f, Color.BLACK, lassoEnabled = true)
        // The lasso spans x 60..340 and y 150..250, and it ends near where it started.
        view.drag(60f to 150f, 340f to 150f, 340f to 250f, 60f to 250f, 60f to 160f)
        // This drag starts inside the selection at (200, 200) and ends 60 lower.
        view.drag(200f to 200f, 200f to 230f, 200f to 260f)
        // The moved stroke now comes after the unmoved one.
        val moved = listOf(outside, inside.shifted(0f, 60f))
        assertEquals(moved, view.drawingSnapshot().strokes)
        // A drag that starts outside the selection draws a new lasso instead.
        view.drag(600f to 100f, 660f to 100f, 660f to 160f)
        assertEquals(moved, view.drawingSnapshot().strokes)
    }
}
