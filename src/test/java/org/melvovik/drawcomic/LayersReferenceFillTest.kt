/*
 * Exercises the fill tool, the lasso menu, the layers panel and the reference image through
 * MainActivity. It sends raw key and touch events to the canvas view and clicks Compose nodes,
 * then checks the result by reading the current artwork from the shared ArtworkStore.
 * DrawComicAppTest owns the compose rule and supplies settle, click, canvas and drawStroke. touch
 * sends one down, moves 16 ms apart and one up, then settles. frame reads the canvas view's
 * private ink-layer fields by reflection and draws a frame, to tell what a repaint would show at
 * given points. The shared store is forgotten after every test.
 */
package org.melvovik.drawcomic

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.unit.dp
import kotlin.math.hypot
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.melvovik.drawcomic.drawing.FillOptions
import org.melvovik.drawcomic.drawing.InkBounds
import org.melvovik.drawcomic.drawing.TraceDrawingCanvasView
import org.melvovik.drawcomic.model.ReferenceDisplayMode
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The fill, lasso menu, layers and reference jobs, through MainActivity as a user reaches them. */
@RunWith(RobolectricTestRunner::class)
class LayersReferenceFillTest {
    /**
     * The helper owns the compose rule, and the field below hands that rule to JUnit.
     */
    private val app = DrawComicAppTest()
    @get:Rule val rule = app.rule

    @After fun forgetStore() = forgetSharedStore()

    /**
     * Fetched on each use, so the helpers below always see the latest edits.
     */
    private val store get() = ArtworkStore.shared(rule.activity)
    private fun artwork() = store.library.value.current!!
    /**
     * single() throws if the id is missing or appears twice.
     */
    private fun layer(id: String) = artwork().drawing.layers.single { it.id == id }

    private fun key(code: Int) {
        // Sends only a key-down, with event times, repeat count and meta state all 0.
        rule.runOnUiThread { rule.activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, 0)) }
        app.settle()
    }

    /** One touch through the given points; a single point is a tap. */
    private fun touch(vararg points: Pair<Float, Float>) {
        val view = app.canvas()
        // The down event is at start, each move 16 ms after the one before, and the up 16 × size +
        // 50 ms after start. With three points, for example, the moves fall at 16 and 32 ms and
        // the up at 98 ms. A single point sends no move and an up at 66 ms.
        val start = SystemClock.uptimeMillis()
        rule.runOnUiThread {
            val (x, y) = points.first()
            view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0))
            points.drop(1).forEachIndexed { index, (px, py) ->
                view.dispatchTouchEvent(MotionEvent.obtain(start, start + 16L * (index + 1), MotionEvent.ACTION_MOVE, px, py, 0))
            }
            val (lx, ly) = points.last()
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + 16L * points.size + 50, MotionEvent.ACTION_UP, lx, ly, 0))
        }
        app.settle()
    }

    /**
     * Builds a 33-point closed loop clockwise. The top side gives 9 points, corners included, and
     * each other side gives 8. The last point returns to (left, top).
     */
    private fun square(left: Float, top: Float, right: Float, bottom: Float) = buildList {
        for (i in 0..8) add(left + (right - left) * i / 8 to top)
        for (i in 1..8) add(right to top + (bottom - top) * i / 8)
        for (i in 1..8) add(right - (right - left) * i / 8 to bottom)
        for (i in 1..8) add(left to bottom - (bottom - top) * i / 8)
    }.toTypedArray()

    /** The button with the given description in the row of one layer. */
    private fun inRow(id: String, description: String): SemanticsNodeInteraction =
        rule.onNode(hasContentDescription(description) and hasAnyAncestor(hasTestTag("layers.row.$id")))

    @Test
    fun aClosedShapeIsFilledWithTheOptionsOfTheFillPanel() {
        app.settle()
        // Draws a closed square from 100,150 to 250,300 for the fill to close on.
        touch(*square(100f, 150f, 250f, 300f))
        app.click("More tools")
        rule.onNodeWithTag("tools.item.Fill").performClick()
        rule.onNodeWithText("Source").performClick()
        rule.onNodeWithText("Active layer").performClick()
        rule.onNodeWithText("Close gaps").performClick()
        rule.onNodeWithText("2 px").performClick()
        rule.onNodeWithTag("fill.confirm").performClick()
        app.settle()
        // Confirming stores the chosen options, so they persist beyond the panel.
        assertEquals(FillOptions(source = FillOptions.Active, gap = 2), CanvasPreferences.fill(rule.activity))
        rule.onNodeWithTag("canvas.active.fill").assertExists()
        // Taps inside the square.
        touch(170f to 220f)
        // The fill is worked out off the main thread.
        repeat(10) { if (artwork().drawing.strokes.size < 2) app.settle() }
        val strokes = artwork().drawing.strokes
        assertEquals(2, strokes.size)
        // The fill's bounds must contain the tapped point.
        val filled = requireNotNull(strokes.last().fill).bounds
        assertTrue(filled.left <= 170f && filled.right >= 170f && filled.top <= 220f && filled.bottom >= 220f)
        // Leaving the tool draws again.
        rule.onNodeWithTag("canvas.active.fill").performClick()
        app.settle()
        touch(50f to 50f, 60f to 80f, 90f to 90f)
        // A three-point drag now adds an ordinary stroke.
        assertEquals(3, artwork().drawing.strokes.size)
    }

    /** A tap on the canvas, then [action] in the lasso menu it opens, which then closes. */
    private fun lassoMenu(at: Pair<Float, Float>, action: String) {
        // Taps the canvas, which opens the lasso menu.
        touch(at)
        rule.onNodeWithText(action).performClick()
        app.settle()
        // The menu must close after the action.
        rule.onNodeWithTag("lasso.menu").assertDoesNotExist()
    }

    /**
     * Draws a frame of the canvas, as the screen does after an edit, and tells for each document
     * point what its ink layer then shows there: true where the frame repaints the layer with ink,
     * false where it repaints it without, null where it leaves the layer as it was. Robolectric's
     * LEGACY graphics paint no pixels, so the layer is read from its repaint area and drawn dabs.
     */
    private fun frame(vararg points: Pair<Float, Float>): List<Boolean?> {
        val view = app.canvas()
        // Reads a private field of the canvas view by reflection.
        fun field(name: String): Any? = TraceDrawingCanvasView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(view)
        val repaints = field("strokeLayerDirty") as Boolean
        val area = field("invalidatedInk") as InkBounds?
        val layer = shadowOf(field("strokeLayerCanvas") as Canvas).apply { resetCanvasHistory() }
        // Draws one frame off-screen, which is what fills the circle history.
        rule.runOnUiThread { view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))) }
        val dabs = (0 until layer.circlePaintHistoryCount).map(layer::getDrawnCircle)
        return points.map { (x, y) ->
            if (!repaints || area != null && (x !in area.left..area.right || y !in area.top..area.bottom)) null
            else dabs.any { hypot(it.centerX - x, it.centerY - y) <= it.radius }
        }
    }

    @Test
    fun theLassoMenuCutsPastesDuplicatesDeletesAndInsertsSpace() {
        app.settle()
        // Two horizontal strokes, at y 200 and at y 380.
        app.drawStroke(150f, 200f, 250f, 200f)
        app.drawStroke(150f, 380f, 250f, 380f)
        val (upper, lower) = artwork().drawing.strokes
        key(KeyEvent.KEYCODE_L)
        // A loop from y 150 to 250 that encloses only the upper stroke.
        touch(*square(100f, 150f, 300f, 250f))
        lassoMenu(200f to 200f, "Cut")
        assertEquals(listOf(lower), artwork().drawing.strokes)
        // The frame repaints the cut spot without ink.
        assertEquals(listOf(false), frame(200f to 200f))
        // A tap with ink on the clipboard offers Paste there.
        lassoMenu(200f to 100f, "Paste")
        // Pasting at y 100 moves the ink from y 200 up by 100.
        val pasted = upper.shifted(0f, -100f)
        assertEquals(listOf(lower, pasted), artwork().drawing.strokes)
        assertEquals(listOf(true), frame(200f to 100f))
        // The pasted ink stays selected: its copy is made, then deleted.
        lassoMenu(200f to 100f, "Duplicate")
        // The copy's last point, so the Delete tap lands on the copy.
        val copy = artwork().drawing.strokes.last().points.last().let { it.x to it.y }
        assertEquals(3, artwork().drawing.strokes.size)
        lassoMenu(copy, "Delete")
        assertEquals(listOf(lower, pasted), artwork().drawing.strokes)
        assertEquals(listOf(false), frame(copy))
        // Space above the lower stroke: dragging the guide down moves it.
        touch(*square(100f, 330f, 300f, 430f))
        lassoMenu(200f to 380f, "Insert space above")
        // Drags the guide from y 378 to 418, 40 px down.
        touch(200f to 378f, 200f to 398f, 200f to 418f)
        // The pasted stroke stays put; the lower one moves 40 down and now comes after it.
        assertEquals(listOf(pasted, lower.shifted(0f, 40f)), artwork().drawing.strokes)
        // Ink has left y 380 and appears at 380 + 40 = 420.
        assertEquals(listOf(false, true), frame(200f to 380f, 200f to 420f))
    }

    @Test
    fun layersAreAddedRenamedHiddenLockedReorderedAndDeleted() {
        app.settle()
        // The stroke goes on the first layer, so deleting that layer later needs confirming.
        app.drawStroke(100f, 200f, 300f, 400f)
        app.click("Layers")
        rule.onNodeWithTag("layers.add").performClick()
        app.settle()
        val (first, second) = artwork().drawing.layers
        // The new layer becomes active.
        assertEquals(second.id, artwork().drawing.activeLayerId)
        // Rename and duplicate through the row's menu.
        inRow(second.id, "More tools").performClick()
        rule.onNodeWithText("Rename").performClick()
        // The surrounding spaces are trimmed, leaving "Ink".
        rule.onNode(hasSetTextAction()).performTextReplacement(" Ink ")
        rule.onNodeWithText("Done").performClick()
        app.settle()
        assertEquals("Ink", layer(second.id).name)
        inRow(second.id, "More tools").performClick()
        rule.onNodeWithText("Duplicate").performClick()
        app.settle()
        // The copy lands above the active layer, last in the list.
        val copy = artwork().drawing.layers[2]
        assertEquals("Ink copy", copy.name)
        assertEquals(copy.id, artwork().drawing.activeLayerId)
        // Selecting, hiding and locking the first layer.
        rule.onNodeWithText("Layer 1").performClick()
        app.settle()
        assertEquals(first.id, artwork().drawing.activeLayerId)
        // Hide and lock act on the first layer's own row.
        inRow(first.id, "Hide layer").performClick()
        inRow(first.id, "Lock or unlock").performClick()
        app.settle()
        assertFalse(layer(first.id).visible)
        assertTrue(layer(first.id).locked)
        // The opacity slider of the active layer is undoable.
        rule.onNodeWithTag("layers.opacity").performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        app.settle()
        assertEquals(0.5f, layer(first.id).opacity)
        // Dragging the topmost row down moves it one place lower.
        rule.onNodeWithTag("layers.edit").performClick()
        // Drags the topmost row 120 dp down in edit mode.
        rule.onNodeWithTag("layers.drag.${copy.id}").performTouchInput { swipeDown(centerY, centerY + 120.dp.toPx()) }
        app.settle()
        // The copy now sits between the first and second layers.
        assertEquals(listOf(first.id, copy.id, second.id), artwork().drawing.layers.map { it.id })
        // Deleting the checked layers; the first holds ink, so the removal is confirmed.
        rule.onNodeWithText("Layer 1").performClick()
        rule.onNodeWithText("Ink copy").performClick()
        rule.onNodeWithTag("layers.deleteSelected").performClick()
        // Confirms the removal, which is asked because the first layer holds ink.
        rule.onNodeWithText("Remove").performClick()
        app.settle()
        assertEquals(listOf(second.id), artwork().drawing.layers.map { it.id })
        rule.onNodeWithTag("panel.close").performClick()
        // The first undo brings back both deleted layers at once.
        app.click("Undo")
        assertEquals(3, artwork().drawing.layers.size)
        app.click("Undo")
        // The second undo reverses the reorder and the third the opacity change.
        app.click("Undo")
        assertEquals(1f, layer(first.id).opacity)
    }

    @Test
    fun theReferenceGoesToTheCornerTakesAnUndoableOpacityAndComesBackFromHistory() {
        app.settle()
        val id = artwork().info.id
        // Two references with different sizes and bytes, so their hashes are expected to differ.
        val first = ArtworkReference(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), byteArrayOf(1))
        val second = ArtworkReference(Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888), byteArrayOf(2))
        runBlocking { store.changeReference(id, first) }
        app.settle()
        // The reference goes to the corner.
        app.click("Toggle reference")
        assertEquals(ReferenceDisplayMode.Corner, artwork().referenceMode)
        rule.onNodeWithTag("reference.image").assertExists()
        // Key R moves it to the background, and the corner image leaves.
        key(KeyEvent.KEYCODE_R)
        assertEquals(ReferenceDisplayMode.Background, artwork().referenceMode)
        rule.onNodeWithTag("reference.image").assertDoesNotExist()

        app.click("Layers")
        rule.onNodeWithTag("layers.reference").performClick()
        // Sets the reference opacity to 0.5 in the layers panel.
        rule.onNodeWithTag("layers.reference.opacity").performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        app.settle()
        assertEquals(0.5f, artwork().referenceOpacity)
        rule.onNodeWithTag("panel.close").performClick()
        app.click("Undo")
        // Undo restores the default opacity.
        assertEquals(CanvasPreferences.DefaultOpacity, artwork().referenceOpacity)

        // Replacing the reference puts the first one into the history.
        runBlocking { store.changeReference(id, second) }
        app.settle()
        assertEquals(setOf(first.hash), artwork().referenceHistory.keys)
        app.click("Layers")
        rule.onNodeWithTag("layers.history").performClick()
        // Picking the first from the history makes it current again, and the history then holds
        // both.
        rule.onNodeWithTag("reference.history.${first.hash}").performClick()
        app.settle()
        assertEquals(first.hash, artwork().reference!!.hash)
        assertEquals(setOf(first.hash, second.hash), artwork().referenceHistory.keys)
    }
}
