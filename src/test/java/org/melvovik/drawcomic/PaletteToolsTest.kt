/*
 * Drives the drawing app through its Compose UI under Robolectric and checks that each user action
 * reaches both the stored preferences and the drawing. Each test waits for the app to settle, then
 * taps through to a panel by text, content description or test tag. It then reads the state back
 * through DrawingToolStateStorage, CanvasPreferences, ShortcutPreferences or app.strokes().
 * app.settle() follows every interaction so that recomposition and storage writes are done before
 * anything is asserted. forgetSharedStore runs after every test.
 */
package org.melvovik.drawcomic

import android.view.KeyEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.unit.dp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.melvovik.drawcomic.model.DrawingBrush
import org.melvovik.drawcomic.model.EraserBehavior
import org.melvovik.drawcomic.model.PhoneCommandDockSide
import org.robolectric.RobolectricTestRunner

/** Brushes and colours, More tools, keyboard shortcuts and settings, as a user reaches them. */
@RunWith(RobolectricTestRunner::class)
class PaletteToolsTest {
    /**
     * The rule is taken from this helper, so the helper's click, drawStroke and strokes calls and
     * the tests' own node lookups work on one activity.
     */
    private val app = DrawComicAppTest()
    @get:Rule val rule = app.rule

    @After fun forgetStore() = forgetSharedStore()

    /**
     * The ARGB int expected for the swatch at child index 1 of the custom palette, both on a drawn
     * stroke and as the stored ink.
     */
    private val red = 0xFFDB292B.toInt()

    /**
     * Clicks a node by test tag and settles; used for panel items and for the panel's close, back
     * and settings buttons.
     */
    private fun tag(tag: String) {
        rule.onNodeWithTag(tag).performClick()
        app.settle()
    }

    /**
     * The pin button sits in the scrolling brush panel, so it is scrolled into view before the
     * click.
     */
    private fun pin() {
        rule.onNodeWithContentDescription("Pin Custom palette").performScrollTo().performClick()
        app.settle()
    }

    @Test
    fun aPaletteColourIsTheNextStrokesInk() {
        app.settle()
        app.click("Brush and color")
        // The palette row is scrolled into view, then its second child is tapped; the same index
        // is used on the floating palette later.
        rule.onNodeWithTag("palette.custom").performScrollTo().onChildAt(1).performClick()
        app.settle()
        app.drawStroke(100f, 200f, 300f, 400f)
        // The colour shows up both on the stroke just drawn and in the persisted tool state, so
        // later strokes keep it.
        assertEquals(red, app.strokes().single().colorArgb)
        assertEquals(red, DrawingToolStateStorage.load(rule.activity).inkColorArgb)
    }

    @Test
    fun aCustomColourIsMadeFromHueSaturationAndBrightness() {
        app.settle()
        app.click("Brush and color")
        // Opens the colour dialog, drives each named slider through its SetProgress semantics
        // action and confirms with OK; with no pairs it accepts the dialog's starting values.
        fun add(vararg channels: Pair<String, Float>) {
            rule.onNodeWithText("Add color").performScrollTo().performClick()
            app.settle()
            channels.forEach { (label, value) ->
                rule.onNodeWithContentDescription(label).performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
            }
            rule.onNodeWithText("OK").performClick()
            app.settle()
        }
        // Black (0, 0, 0) is the starting ink.
        add("Hue" to 210f, "Saturation" to 0.6f, "Brightness" to 0.8f)
        // HSBtoRGB takes hue as a fraction, so 210 degrees becomes 210 / 360 ≈ 0.583; the opaque
        // ARGB int it returns is compared with the stored ink.
        val expected = java.awt.Color.HSBtoRGB(210f / 360f, 0.6f, 0.8f)
        assertEquals(expected, DrawingToolStateStorage.load(rule.activity).inkColorArgb)
        // Unchanged, the new ink goes to HSV and back as the same colour.
        add()
        // Each OK appends the colour to the end of the stored list, so the last two entries are
        // the two added colours.
        assertEquals(listOf(expected, expected), CanvasPreferences.colors(rule.activity).takeLast(2).map { it.argb })
        // In the palette editor a long press removes a colour.
        rule.onNodeWithContentDescription("Edit palette").performScrollTo().performClick()
        app.settle()
        // Matches swatches whose long-click action is labelled "Remove color"; the first such node
        // turns out to be the first default colour, as the final assertion shows.
        val removable = SemanticsMatcher("removes a colour") { it.config.getOrNull(SemanticsActions.OnLongClick)?.label == "Remove color" }
        rule.onAllNodes(removable)[0].performTouchInput { longClick() }
        app.settle()
        // After the removal the list is the defaults without their first entry, followed by the
        // two added colours, so the others keep their order.
        assertEquals(CanvasPreferences.defaultColors().drop(1).map { it.argb } + expected + expected, CanvasPreferences.colors(rule.activity).map { it.argb })
    }

    @Test
    fun aPinnedPaletteIsStoredShownDraggedAndClosed() {
        app.settle()
        app.click("Brush and color")
        pin()
        // No colour was added in this test, so the pinned "custom" palette holds exactly the
        // default colours.
        val colors = CanvasPreferences.defaultColors().map { it.argb }
        assertEquals(PinnedPalette("custom", colors), CanvasPreferences.pinned(rule.activity))
        val palette = rule.onNodeWithTag("palette.floating")
        // Position in root coordinates before the drag; both the stored position and the on-screen
        // position are measured against it.
        val start = palette.fetchSemanticsNode().positionInRoot
        palette.performTouchInput {
            down(center)
            // Five moves of −20 px make a 100 px upward drag, so the expected position is start +
            // (0, −100).
            repeat(5) { moveBy(Offset(0f, -20f)) }
            up()
        }
        app.settle()
        assertEquals(start + Offset(0f, -100f), CanvasPreferences.position(rule.activity))
        assertEquals(start + Offset(0f, -100f), palette.fetchSemanticsNode().positionInRoot)
        // The floating palette's swatches set the ink just as the panel's do: index 1 gives the
        // same red.
        rule.onNodeWithTag("palette.colors").onChildAt(1).performClick()
        app.settle()
        assertEquals(red, DrawingToolStateStorage.load(rule.activity).inkColorArgb)
        // "Remove" unpins the palette, so pinned reads null; the stored position survives, and the
        // floating node is gone.
        app.click("Remove")
        assertNull(CanvasPreferences.pinned(rule.activity))
        // Unpinning keeps the last position for the next pin.
        assertEquals(start + Offset(0f, -100f), CanvasPreferences.position(rule.activity))
        rule.onNodeWithTag("palette.floating").assertDoesNotExist()
    }

    @Test
    fun moreToolsSetTheDockSideTheEraserAndTheToolOrder() {
        app.settle()
        // A horizontal pencil line at y = 200 from x = 100 to 300, which the later eraser strokes
        // cross.
        app.drawStroke(100f, 200f, 300f, 200f)
        app.click("More tools")
        // One tap on each item switches it: the dock moves to Trailing and the eraser to Partial,
        // as the two assertions confirm.
        tag("tools.item.Dock")
        tag("tools.item.EraserBehavior")
        assertEquals(PhoneCommandDockSide.Trailing, CanvasPreferences.dockSide(rule.activity))
        assertEquals(EraserBehavior.Partial, CanvasPreferences.eraserBehavior(rule.activity))
        // Holding for 1000 ms before moving starts a reorder drag; six steps of −11 dp move Lasso
        // 66 dp to the left, ahead of Fill. Using dp keeps the distance independent of screen
        // density.
        rule.onNodeWithTag("tools.item.Lasso").performTouchInput {
            down(center)
            advanceEventTime(1000)
            repeat(6) { moveBy(Offset(-11.dp.toPx(), 0f)) }
            up()
        }
        app.settle()
        assertEquals(listOf(ToolEntry.Lasso, ToolEntry.Fill), CanvasPreferences.toolOrder(rule.activity).take(2))
        tag("panel.close")
        // With the partial eraser, the vertical stroke at x = 200 crossing the pencil line is kept
        // as an Eraser stroke, and the pencil stroke stays too.
        app.click("Eraser")
        app.drawStroke(200f, 150f, 200f, 250f)
        assertEquals(listOf(DrawingBrush.Pencil, DrawingBrush.Eraser), app.strokes().map { it.brush })
        // Whole-stroke erasing leaves the partial eraser's ink.
        app.click("More tools")
        // A second tap on the same item switches erasing back to whole strokes.
        tag("tools.item.EraserBehavior")
        tag("panel.close")
        // The diagonal from (150, 150) to (250, 250) crosses the pencil line at (200, 200), so the
        // pencil stroke is removed while the eraser stroke remains.
        app.drawStroke(150f, 150f, 250f, 250f)
        assertEquals(listOf(DrawingBrush.Eraser), app.strokes().map { it.brush })
    }

    @Test
    fun aShortcutReboundInTheKeyboardPanelRunsItsAction() {
        app.settle()
        // Undo needs something to remove: this stroke is the one that should vanish.
        app.drawStroke(100f, 200f, 300f, 400f)
        app.click("More tools")
        tag("tools.item.Keyboard")
        // The shortcut list is lazy, so Undo's row is scrolled to by its key, the action's name,
        // before its "Ctrl+Z" text can be found.
        rule.onNode(hasScrollToKeyAction()).performScrollToKey(ShortcutAction.Undo.name)
        rule.onNodeWithText("Ctrl+Z").performClick()
        app.settle()
        // The capture prompt takes the next key; U without modifiers is stored as
        // ShortcutChord(KEYCODE_U) with no mods.
        rule.onNodeWithText("Press a key combination.").performKeyInput { pressKey(Key.U) }
        app.settle()
        rule.onNodeWithText("Done").performClick()
        app.settle()
        // Only overrides are stored: every action still on its default is absent from the map.
        assertEquals(mapOf(ShortcutAction.Undo to ShortcutChord(KeyEvent.KEYCODE_U)), ShortcutPreferences.load(rule.activity))
        tag("panel.back")
        tag("panel.close")
        // The key goes through the activity's dispatchKeyEvent rather than a Compose node, and the
        // stroke count falling to 0 shows that U now runs Undo.
        rule.runOnUiThread { rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_U)) }
        app.settle()
        assertEquals(0, app.strokes().size)
    }

    @Test
    fun aFactoryResetClearsThePreferences() {
        app.settle()
        app.click("Brush and color")
        pin()
        app.click("More tools")
        tag("tools.item.Dock")
        // Before the reset, a pinned palette and the Trailing dock are both in place, so the
        // reset's effect on each can be seen.
        tag("tools.settings")
        rule.onNodeWithTag("palette.floating").assertExists()
        assertEquals(PhoneCommandDockSide.Trailing, CanvasPreferences.dockSide(rule.activity))
        // Reset clears the pin, puts the dock back to Leading and removes the floating palette
        // from the screen.
        rule.onNodeWithText("Reset").performClick()
        app.settle()
        assertNull(CanvasPreferences.pinned(rule.activity))
        assertEquals(PhoneCommandDockSide.Leading, CanvasPreferences.dockSide(rule.activity))
        rule.onNodeWithTag("palette.floating").assertDoesNotExist()
    }
}
