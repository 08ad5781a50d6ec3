/*
 * Exercises the canvas through MainActivity by sending synthetic touch events to the
 * TraceDrawingCanvasView found in the view tree and clicking toolbar buttons by content
 * description. Results are read from the shared ArtworkStore's current artwork. Each action is
 * followed by settle, so the store's delayed autosave and its file writes finish before any
 * assertion runs. The two top-level helpers, settle and forgetSharedStore, are used by the other
 * test files as well.
 */
package org.melvovik.drawcomic

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.melvovik.drawcomic.drawing.TraceDrawingCanvasView
import org.melvovik.drawcomic.model.DrawingBrush
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start and the canvas jobs, through MainActivity as a user reaches them. */
@RunWith(RobolectricTestRunner::class)
class DrawComicAppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun forgetStore() = forgetSharedStore()

    internal val store get() = ArtworkStore.shared(rule.activity)
    /**
     * Flattens the strokes of every layer, since a stroke may land in any of them.
     */
    internal fun strokes() = store.library.value.current!!.drawing.layers.flatMap { it.strokes }

    internal fun settle() = rule.settle()

    internal fun canvas(): TraceDrawingCanvasView {
        // Searches depth-first and returns the first TraceDrawingCanvasView it finds, checking a
        // view before its children.
        fun find(view: View): TraceDrawingCanvasView? = view as? TraceDrawingCanvasView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        // The test fails at once if the window holds no canvas.
        return requireNotNull(find(rule.activity.window.decorView))
    }

    /**
     * Sends a down event, ten evenly spaced moves 16 ms apart and an up event at 200 ms, all on
     * the UI thread; when both ends are equal the gesture is a tap.
     */
    internal fun drawStroke(fromX: Float, fromY: Float, toX: Float, toY: Float) {
        val view = canvas()
        val start = SystemClock.uptimeMillis()
        rule.runOnUiThread {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, fromY, 0))
            for (step in 1..10) {
                // t runs from 0.1 to 1.0, so the tenth move reaches the end point.
                val t = step / 10f
                view.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 16, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * t, fromY + (toY - fromY) * t, 0))
            }
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + 200, MotionEvent.ACTION_UP, toX, toY, 0))
        }
        settle()
    }

    internal fun click(description: String) {
        rule.onNodeWithContentDescription(description).performClick()
        settle()
    }

    @Test
    fun aStrokeIsSavedAndBackAfterRestart() {
        settle()
        val created = store.library.value.current!!.info.modifiedAt
        drawStroke(100f, 200f, 300f, 400f)
        assertEquals(1, strokes().size)
        assertEquals(DrawingBrush.Pencil, strokes().single().brush)
        // Dropping the shared store before recreating the activity makes the new activity load the
        // artwork from disk rather than from memory.
        forgetSharedStore()
        rule.activityRule.scenario.recreate()
        settle()
        assertEquals(1, strokes().size)
        // Saving the stroke moved the modification time past the value read at the start.
        assertTrue(store.library.value.current!!.info.modifiedAt > created)
        // The recreated canvas also shows the loaded stroke.
        assertEquals(1, canvas().drawingSnapshot().layers.sumOf { it.strokes.size })
    }

    @Test
    fun undoRedoAndClearChangeTheSavedArtwork() {
        settle()
        drawStroke(100f, 200f, 300f, 400f)
        click("Undo")
        assertEquals(0, strokes().size)
        click("Redo")
        assertEquals(1, strokes().size)
        click("Clear")
        assertEquals(0, strokes().size)
    }

    @Test
    fun theBrushSheetAndSizePanelSetTheNextStroke() {
        settle()
        click("Brush and color")
        rule.onNodeWithText("Crayon").performClick()
        click("Size")
        // One +0.1 step makes the Crayon width 10.1, and the width is also stored per brush.
        click("Size +0.1")
        drawStroke(100f, 200f, 300f, 400f)
        val stroke = strokes().single()
        assertEquals(DrawingBrush.Crayon, stroke.brush)
        assertEquals(10.1f, stroke.lineWidth)
        assertEquals(10.1f, DrawingToolStateStorage.load(rule.activity).widths[DrawingBrush.Crayon])
    }

    @Test
    fun focusModeAndKeyboardZoomAndFit() {
        settle()
        click("Enter focus mode")
        rule.onNodeWithContentDescription("Exit focus mode").assertExists()
        fun key(code: Int, meta: Int) = rule.runOnUiThread {
            rule.activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta))
        }.also { settle() }
        key(KeyEvent.KEYCODE_EQUALS, KeyEvent.META_CTRL_ON)
        // Ctrl+= zooms in to 1.25, and the viewport is saved with the artwork.
        assertEquals(1.25, store.library.value.current!!.viewportSnapshot!!.zoomScaleRatio, 1e-6)
        key(KeyEvent.KEYCODE_0, KeyEvent.META_CTRL_ON)
        assertEquals(1.0, store.library.value.current!!.viewportSnapshot!!.zoomScaleRatio, 1e-6)
        // A plain C with no modifier selects the Crayon, as the stroke below confirms.
        key(KeyEvent.KEYCODE_C, 0)
        drawStroke(100f, 200f, 300f, 400f)
        assertEquals(DrawingBrush.Crayon, strokes().single().brush)
    }

    @Test
    fun theEraserRemovesAWholeStroke() {
        settle()
        drawStroke(100f, 200f, 300f, 200f)
        drawStroke(100f, 400f, 300f, 400f)
        click("Eraser")
        // The vertical stroke at x 200, from y 100 to 300, crosses only the first line at y 200.
        drawStroke(200f, 100f, 200f, 300f)
        assertEquals(1, strokes().size)
        // A tap is a one-point eraser.
        drawStroke(150f, 400f, 150f, 400f)
        assertEquals(0, strokes().size)
    }
}

/** Lets the store's 350 ms autosave and its file work finish. */
internal fun ComposeTestRule.settle() {
    // Twenty rounds advance the main looper by 2 s of fake time in all, well past the 350 ms
    // autosave, while the real sleeps, 400 ms in all, give work on other threads time to finish.
    repeat(20) {
        waitForIdle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

/** ArtworkStore.shared keeps one store a process; a restart begins with none. */
internal fun forgetSharedStore() {
    // Clears the instance field by reflection; set takes null as its receiver because the field is
    // static.
    ArtworkStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}
