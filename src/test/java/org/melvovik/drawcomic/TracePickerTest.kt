/*
 * Exercises the trace picker, the story and guide readers, album import and the Pro purchase
 * screen end to end, with MainActivity under Robolectric and HTTP answered by the StubServer rule.
 * The server rule has order 0, so it is already up when the compose rule launches the activity,
 * which starts fetching catalogs. The server's request log lets the tests check which paths were
 * asked for. Network and file work run on other threads, so each step polls through waitFor, which
 * idles Compose and the main looper in turns with short real sleeps. FileImageDecoder is installed
 * for the whole class through @Config so that file-backed trace images decode.
 */
package org.melvovik.drawcomic

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentCallbacks2
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.LruCache
import android.widget.EditText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onAllNodesWithTag
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.melvovik.drawcomic.data.traceImages
import org.melvovik.drawcomic.stubs.StubServer
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowImageDecoder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The trace picker, the trace library and Pro (jobs 15, 16, 17), against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FileImageDecoder::class])
class TracePickerTest {
    @get:Rule(order = 0) val stub = StubServer()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @After fun forgetStore() = forgetSharedStore()

    /**
     * Both are getters, so each read sees the library's current value; current is the open
     * artwork, which openPicker waits for before it opens the picker.
     */
    private val store get() = ArtworkStore.shared(rule.activity)
    private val current get() = store.library.value.current

    /** Runs the main looper and lets the network and file threads work until [done] holds. */
    private fun waitFor(done: () -> Boolean) {
        // Up to 300 rounds, each idling 100 ms of looper time and sleeping 20 ms of real time,
        // before it fails with "timed out". The condition is checked only after a round has run,
        // so waitFor { true } serves to run exactly one round of pending work.
        repeat(300) {
            rule.waitForIdle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /**
     * Turns a failed assertion into false, so the text can be polled without throwing.
     */
    private fun shows(text: String) = runCatching { rule.onNodeWithText(text).assertExists() }.isSuccess

    /**
     * Picker entries appear only once their fetch finishes, so the text is awaited before the
     * click.
     */
    private fun tap(text: String) {
        waitFor { shows(text) }
        rule.onNodeWithText(text).performClick()
    }

    /**
     * The picker button is used only once an artwork is open.
     */
    private fun openPicker() {
        waitFor { current != null }
        rule.onNodeWithTag("canvas.templatePicker").performClick()
    }

    @Test
    fun memoryTrimDropsTheTraceImagesOnlyOnceTheUiIsHidden() {
        openPicker()
        // The thumbnail LruCache is read through reflection so that its size can be watched.
        val thumbnails = traceImages.javaClass.getDeclaredField("thumbnails")
            .apply { isAccessible = true }.get(traceImages) as LruCache<*, *>
        waitFor { thumbnails.size() > 0 }
        // RUNNING_LOW leaves the thumbnails in place; only TRIM_MEMORY_UI_HIDDEN empties the
        // cache.
        rule.runOnUiThread { rule.activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) }
        assertTrue(thumbnails.size() > 0)
        rule.runOnUiThread { rule.activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) }
        assertEquals(0, thumbnails.size())
    }

    @Test
    fun aTemplatePickedInThePickerBecomesTheSavedReference() {
        openPicker()
        tap("Cat")
        // The test waits for both the template id and the reference before reading the artwork id.
        waitFor { current?.template?.id == "cat" && current?.reference != null }
        val id = current!!.info.id
        // The saved archive is artworks/active/<id>.tracedrawing; it is re-read in a loop until
        // the copy on disk shows the cat template.
        val file = File(rule.activity.filesDir, "artworks/active/$id.tracedrawing")
        waitFor { file.inputStream().use { ArtworkArchive.read(it) }.template?.id == "cat" }
        assertNotNull(file.inputStream().use { ArtworkArchive.read(it) }.reference)
        // The catalog request names the en locale, the one in use here.
        assertTrue("GET /trace_drawing_template_catalog.en.json" in stub.requests)
    }

    @Test
    fun anAlbumImageBecomesTheReferenceAndAnUnreadableOneShowsTheError() {
        // The path is relative to the test's working directory.
        val image = File("stubs/data/assets/images/cat.png").readBytes()
        val resolver = shadowOf(rule.activity.contentResolver)
        resolver.registerInputStreamSupplier(Uri.parse("content://album/cat")) { image.inputStream() }
        // The legacy graphics decode any bytes, so the unreadable image is one the resolver can't open.
        resolver.registerInputStreamSupplier(Uri.parse("content://album/gone")) { throw FileNotFoundException() }
        fun pick(uri: String) {
            openPicker()
            tap("Album")
            // Album starts an activity for result; the test answers it with RESULT_OK and the
            // content URI as data, as a system image picker would.
            val picker = shadowOf(rule.activity).nextStartedActivityForResult
            rule.runOnUiThread { shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(uri))) }
        }
        pick("content://album/cat")
        waitFor { current?.reference != null }
        // The reference holds exactly the picked bytes, and choosing an album image leaves no
        // template.
        assertTrue(image.contentEquals(current!!.reference!!.bytes))
        assertEquals(null, current!!.template)
        pick("content://album/gone")
        // The failing URI shows the error text and leaves the previous reference's bytes in place.
        waitFor { shows("The operation failed.") }
        assertTrue(image.contentEquals(current!!.reference!!.bytes))
    }

    @Test
    fun aLibraryPageOpensInTheReaderAndIsUsedAsTrace() {
        openPicker()
        tap("Stories")
        tap("Moon trip")
        tap("On the way")
        tap("Use as trace")
        waitFor { current?.reference != null }
        // The template id is the library catalog name, the series id "moon" and the page id "p2";
        // the reading position for that series is stored as the same page.
        assertEquals("trace_drawing_story_library_catalog_moon_p2", current!!.template!!.id)
        assertEquals("p2", StoryLibraryReadingPositionStorage.pageId(rule.activity, "trace_drawing_story_library_catalog", "moon"))
    }

    @Test
    fun aGuidePdfShowsItsPageAndIsUsedAsTrace() {
        openPicker()
        tap("Guides")
        tap("Drawing guides")
        tap("A square")
        tap("Use as trace")
        waitFor { current?.reference != null }
        // The square page, drawn at 2048 pixels a side.
        assertEquals(2048 to 2048, current!!.reference!!.bitmap.let { it.width to it.height })
        // The guide's page is fetched from /docs/guide.pdf on the server.
        assertTrue("GET /docs/guide.pdf" in stub.requests)
    }

    @Test
    fun aLockedTemplateAsksForProWhichShowsItsPriceBuysAndRefusesABadCode() {
        openPicker()
        tap("Fox")
        // A locked template shows the Pro price instead of being applied, so the artwork still has
        // no template.
        waitFor { shows("Price: $4.99") }
        assertEquals(null, current!!.template)

        rule.onNodeWithText("Buy now").performClick()
        waitFor { shadowOf(rule.activity).peekNextStartedActivity() != null }
        // Buy now opens the checkout URL from the server with ACTION_VIEW.
        val checkout = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, checkout.action)
        assertEquals("https://checkout.stripe.com/c/pay/cs_stand_in", checkout.dataString)

        rule.onNodeWithText("Restore purchase").performClick()
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Depth-first search of the dialog's views for the first EditText.
        fun find(view: android.view.View): EditText? = view as? EditText
            ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        val input = find(dialog.window!!.decorView)!!
        input.setText("AB12-CD34")
        // The code is refused before any request: the field shows the error, the dialog stays
        // open, no /restore call is made and no unlocked flag is stored.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { true }
        assertEquals("Invalid code.", input.error)
        assertTrue(dialog.isShowing)
        assertFalse(stub.requests.any { it.endsWith("/restore") })
        assertFalse(rule.activity.getSharedPreferences("stripe_pro", 0).getBoolean("unlocked", false))
    }

    @Test
    fun theReaderActivityShowsThePagesOfAPdfIntent() {
        // Two blank pages are written to an in-memory PDF with PdfBox.
        val pdf = ByteArrayOutputStream().also { out ->
            PDDocument().use { document -> repeat(2) { document.addPage(PDPage()) }; document.save(out) }
        }.toByteArray()
        val uri = Uri.parse("content://scans/guide.pdf")
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) { pdf.inputStream() }
        // Sent as another app would, without naming the class: the package manager resolves it.
        val intent = Intent(TraceReaderActivity.ACTION_OPEN_PDF).setDataAndType(uri, "application/pdf")
        // The activity is launched from an implicit intent; onActivity confirms it resolved to
        // TraceReaderActivity.
        ActivityScenario.launch<TraceReaderActivity>(intent).use { scenario ->
            scenario.onActivity { assertEquals(TraceReaderActivity::class.java, it.javaClass) }
            // Both the page label and a decoded page image must appear.
            waitFor { shows("Page 1") && rule.onAllNodesWithTag("reader.image").fetchSemanticsNodes().isNotEmpty() }
            // The PageRight semantics action turns the pager to the second page.
            rule.onNodeWithTag("pdf.reader").performSemanticsAction(SemanticsActions.PageRight)
            waitFor { shows("Page 2") }
        }
    }

    @Test
    fun theReaderActivityPagesThroughTheContentImagesOfAnAtlasIntent() {
        // Both content URIs serve the same image bytes.
        val image = File("stubs/data/assets/images/moon-1.png").readBytes()
        val pages = listOf(Uri.parse("content://scans/1"), Uri.parse("content://scans/2"))
        pages.forEach { shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(it) { image.inputStream() } }
        // The file item is left out, so the atlas has two pages and page index 1 is the second scan.
        val clip = ClipData.newRawUri("scans", Uri.fromFile(File("stubs/data/assets/images/cat.png")))
        pages.forEach { clip.addItem(ClipData.Item(it)) }
        // EXTRA_INITIAL_PAGE is zero-based, so 1 opens on "Page 2", and EXTRA_TITLE supplies the
        // "Scans" heading.
        val intent = Intent(TraceReaderActivity.ACTION_OPEN_ATLAS).setClass(rule.activity, TraceReaderActivity::class.java)
            .putExtra(Intent.EXTRA_TITLE, "Scans").putExtra(TraceReaderActivity.EXTRA_INITIAL_PAGE, 1)
        intent.clipData = clip
        ActivityScenario.launch<TraceReaderActivity>(intent).use {
            // Both scans are composed (the pager keeps one neighbour) and decoded.
            waitFor { shows("Page 2") && rule.onAllNodesWithTag("reader.image").fetchSemanticsNodes().size == 2 }
            assertTrue(shows("Scans"))
            // "Page 3" would exist only if the file item had been counted as a page.
            assertFalse(shows("Page 3"))
        }
    }
}

/**
 * Robolectric's legacy ImageDecoder shadow lacks the file-descriptor decoder of API 35 (the trace
 * image cache decodes files): this one reads the file and decodes its bytes.
 */
@Implements(android.graphics.ImageDecoder::class, isInAndroidSdk = false)
class FileImageDecoder : ShadowImageDecoder() {
    /**
     * Overrides the descriptor-based native create by reading the descriptor's bytes and passing
     * them to the byte-array create with offset 0 and the full length.
     */
    companion object {
        @JvmStatic
        @Implementation
        protected fun nCreate(fd: java.io.FileDescriptor, length: Long, preferAnimation: Boolean, source: android.graphics.ImageDecoder.Source): android.graphics.ImageDecoder {
            val bytes = java.io.FileInputStream(fd).readBytes()
            return ShadowImageDecoder.nCreate(bytes, 0, bytes.size, preferAnimation, source)
        }
    }
}
