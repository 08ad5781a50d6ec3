/*
 * Drives MainActivity's artwork center through its Compose UI under Robolectric, then checks the
 * outcome against the shared ArtworkStore's library and the archive files under filesDir. Each
 * action goes through a helper that clicks and then settles, so autosave and file writes finish
 * before the next assertion. The store and library are read through getters that fetch again on
 * every call, so they always see the latest library. System pickers are answered through
 * Robolectric's activity shadow, and the shared store is dropped after each test.
 */
package org.melvovik.drawcomic

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.IntSize
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import org.melvovik.drawcomic.drawing.PaperSize
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The artwork center (job 13), through the HUD's "Artworks" button. */
@RunWith(RobolectricTestRunner::class)
class ArtworkCenterTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Clears the process-wide store so that the next test's activity builds a new one.
     */
    @After fun forgetStore() = forgetSharedStore()

    /**
     * A getter rather than a stored value, so it follows whichever store the running activity
     * shares.
     */
    private val store get() = ArtworkStore.shared(rule.activity)
    /**
     * Read again on each access, because a saved copy would go stale after the next action.
     */
    private val library get() = store.library.value

    /**
     * Clicks the node at the given index among all nodes with this description, which is needed
     * where every list row repeats the same button, then waits for the UI and the store to settle.
     */
    private fun click(description: String, index: Int = 0) {
        rule.onAllNodesWithContentDescription(description)[index].performClick()
        rule.settle()
    }

    private fun clickText(text: String) {
        rule.onNodeWithText(text).performClick()
        rule.settle()
    }

    /**
     * Gives the vertical position of an artwork's name in the root, used to compare list order: a
     * smaller top means the row sits higher.
     */
    private fun top(id: String) = rule.onNodeWithTag("artwork.name.$id").fetchSemanticsNode().boundsInRoot.top

    @Test
    fun theCenterCreatesRenamesExportsOpensTrashesRestoresAndDeletes() {
        // The launch creates the first artwork, so the test must settle before reading
        // library.current.
        rule.settle()
        val first = library.current!!.info
        click("Artworks")
        click("New artwork")
        clickText("Create")
        val second = library.current!!.info
        assertNotEquals(first.id, second.id)
        // The new artwork is listed first and receives the next number, 2.
        assertEquals(listOf(second.id, first.id), library.active.map { it.id })
        assertEquals(2, second.number)

        // A long press on the name renames; the name is trimmed.
        click("Artworks")
        rule.onNodeWithTag("artwork.name.${first.id}").performTouchInput { longClick() }
        rule.settle()
        rule.onNodeWithTag("artwork.rename.input").performTextReplacement("  Sketch ")
        rule.onNodeWithTag("artwork.rename.input").performImeAction()
        rule.settle()
        assertEquals("Sketch", library.active.single { it.id == first.id }.name)
        // The rename must reach the archive on disk as well as the in-memory library.
        val archive = File(rule.activity.filesDir, "artworks/active/${first.id}.tracedrawing")
        assertEquals("Sketch", ArtworkArchive.readInfo(archive).name)

        // Its archive exported through the system's save picker, under its name.
        click("Image", 1)
        clickText("Done")
        // The save picker was started for a result; answering it with a file Uri makes the app
        // write the archive there, byte for byte.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals("Sketch.tracedrawing", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
        val exported = File(rule.activity.cacheDir, "exported.tracedrawing")
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(exported)))
        rule.settle()
        assertTrue(exported.readBytes().contentEquals(archive.readBytes()))

        // A tap on the name opens the artwork and closes the center.
        rule.onNodeWithTag("artwork.name.${first.id}").performClick()
        rule.settle()
        assertEquals(first.id, library.current!!.info.id)
        rule.onNodeWithTag("artwork.list").assertDoesNotExist()

        // Trashing the current artwork opens its neighbour.
        click("Artworks")
        // Index 1 again targets the first artwork's row, which is now the current one.
        click("Move to trash", 1)
        assertEquals(second.id, library.current!!.info.id)
        assertEquals(listOf(first.id), library.trash.map { it.id })
        // Once the artwork moves to the trash, its active archive file no longer exists.
        assertFalse(archive.exists())

        click("Trash")
        click("Restore")
        assertEquals(setOf(first.id, second.id), library.active.map { it.id }.toSet())
        assertTrue(library.trash.isEmpty())
        rule.onNodeWithText("The trash is empty.").assertExists()

        click("Back")
        // Index 1 lands on the first artwork again, as the single remaining active id below shows.
        click("Move to trash", 1)
        click("Trash")
        click("Delete permanently")
        // This text click confirms the dialog that the icon click opened.
        clickText("Delete permanently")
        assertTrue(library.trash.isEmpty())
        assertFalse(File(rule.activity.filesDir, "artworks/trash/${first.id}.tracedrawing").exists())
        assertEquals(listOf(second.id), library.active.map { it.id })

        // Trashing the last artwork leaves a blank one whose number counts on; emptying the trash
        // deletes the files.
        click("Back")
        click("Move to trash")
        assertEquals(listOf(second.id), library.trash.map { it.id })
        // Numbers 1 and 2 are already used, so the blank replacement gets 3 rather than reusing a
        // number.
        assertEquals(3, library.current!!.info.number)
        click("Trash")
        clickText("Empty trash")
        clickText("Delete all")
        assertTrue(library.trash.isEmpty())
        // The trash directory itself remains; only its contents are gone.
        assertEquals(0, File(rule.activity.filesDir, "artworks/trash").list()!!.size)
    }

    // Tall enough for all three rows to be laid out.
    @Test
    @Config(qualifiers = "h1000dp")
    fun theListSortsByModificationOrCreationThenByNumber() {
        rule.settle()
        val first = library.current!!.info
        // Two imports created after the first artwork but modified long before it, at the same
        // instant, so only their numbers tell them apart.
        val later = System.currentTimeMillis() + 86_400_000
        // Both imports come from this one Artwork; the store gives each its own id and number,
        // which the next lines read back.
        val imported = Artwork(ArtworkInfo("x", 0, later, 1_000), DrawingDocumentSnapshot(emptyList(), 100, 100))
        runBlocking {
            store.addImported(imported)
            store.addImported(imported)
        }
        // Sorting by number makes two the earlier import.
        val (two, three) = library.active.filter { it.id != first.id }.sortedBy { it.number }
        assertEquals(2 to 3, two.number to three.number)
        click("Artworks")
        // In the default order the first artwork was modified most recently, and between the two
        // tied imports the lower number comes first.
        assertTrue(top(first.id) < top(two.id) && top(two.id) < top(three.id))

        // The first click opens the sort choice and the second picks ordering by creation.
        clickText("Recently modified")
        clickText("Recently created")
        // By creation both imports, dated a day ahead, go above the first artwork, and here the
        // tie puts number 3 above number 2.
        assertTrue(top(three.id) < top(two.id) && top(two.id) < top(first.id))
        // The store keeps the chosen order.
        assertTrue(store.sortByCreation())
    }

    @Test
    fun ctrlNOpensTheNewCanvasPanelWhichAppliesPresetsAndOrientationAndRejectsOversizedCanvases() {
        rule.settle()
        // Ctrl+N opens the center on its new-canvas panel.
        rule.runOnUiThread {
            // The KeyEvent is ACTION_DOWN on KEYCODE_N with META_CTRL_ON, dispatched on the UI
            // thread like real input.
            rule.activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_N, 0, KeyEvent.META_CTRL_ON))
        }
        rule.settle()
        // The screen preset is the display size; a side past 16384 or an area past 64 Mi pixels
        // cannot be created.
        rule.onNodeWithTag("canvas.width").performTextReplacement("16385")
        rule.onNodeWithText("Enter a width and height within the allowed range.").assertExists()
        rule.onNodeWithTag("canvas.width").performTextReplacement("16384")
        // Each side is now allowed on its own, but 16384 × 16384 is 268,435,456 pixels, four times
        // the 64 Mi (67,108,864) limit.
        rule.onNodeWithTag("canvas.height").performTextReplacement("16384")
        rule.onNodeWithText("The canvas area is too large.").assertExists()
        // While either error shows, the create button stays disabled.
        rule.onNodeWithTag("canvas.create").assertIsNotEnabled()

        clickText("Custom")
        clickText("A4")
        // The orientation switch turns A4 from 210 × 297 mm into 297 × 210 mm.
        rule.onNodeWithTag("canvas.orientation").performClick()
        rule.settle()
        rule.onNodeWithText("297 × 210 mm · 300 ppi").assertExists()
        rule.onNodeWithTag("canvas.create").performClick()
        rule.settle()
        val drawing = library.current!!.drawing
        // At 300 ppi, 297 mm is 297 / 25.4 × 300 ≈ 3507.9, which rounds to 3508, and 210 mm is ≈
        // 2480.3, which rounds to 2480.
        assertEquals(IntSize(3508, 2480), IntSize(drawing.width, drawing.height))
        // The paper is measured in points at 72 per inch: 297 / 25.4 × 72 ≈ 841.89 and 210 / 25.4
        // × 72 ≈ 595.28.
        assertEquals(PaperSize(841.8898f, 595.2756f), drawing.paper)
        // The new artwork heads the active list, and its recorded size matches the drawing.
        assertEquals(IntSize(3508, 2480), library.active.first().let { IntSize(it.width, it.height) })
    }
}
