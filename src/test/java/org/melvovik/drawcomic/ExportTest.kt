package org.melvovik.drawcomic

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.io.DataInputStream
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.melvovik.drawcomic.drawing.ArtworkExporter
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The export job, through MainActivity as a user reaches it. */
@RunWith(RobolectricTestRunner::class)
class ExportTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun forgetStore() = forgetSharedStore()

    private fun settle() {
        repeat(30) {
            rule.waitForIdle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private fun click(node: androidx.compose.ui.test.SemanticsNodeInteraction) {
        node.performClick()
        settle()
    }

    @Test
    fun aSharedPngHasTheCanvasSizeAndAPdfIsSavedToFiles() {
        settle()
        val store = ArtworkStore.shared(rule.activity)
        val artwork = store.library.value.current!!
        rule.runOnUiThread { store.update(artwork.info.id) { it.copy(info = it.info.copy(name = "a/b")) } }
        click(rule.onNodeWithContentDescription("Export"))
        click(rule.onNodeWithTag("export.size"))
        click(rule.onNodeWithText("Original"))
        click(rule.onNodeWithTag("export.share"))
        click(rule.onNodeWithText("Share…"))

        val chooser = shadowOf(rule.activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("image/png", send.type)
        assertEquals("org.melvovik.drawcomic.fileprovider", uri.authority)
        val png = File(rule.activity.cacheDir, "shared").walk().single { it.isFile }
        assertEquals("a_b.png", png.name)
        DataInputStream(png.inputStream()).use { input ->
            input.skipBytes(16)
            assertEquals(artwork.drawing.width, input.readInt())
            assertEquals(artwork.drawing.height, input.readInt())
        }

        click(rule.onNodeWithTag("export.format.pdf"))
        click(rule.onNodeWithTag("export.share"))
        click(rule.onNodeWithText("Save to Files"))
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        assertEquals("a_b.pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
        val saved = File(rule.activity.filesDir, "saved.pdf")
        rule.runOnUiThread {
            shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(saved)))
        }
        settle()
        val paper = ArtworkExporter.paper(artwork.drawing)
        PDDocument.load(saved).use { document ->
            assertEquals(paper.width, document.getPage(0).mediaBox.width, 0.01f)
            assertEquals(paper.height, document.getPage(0).mediaBox.height, 0.01f)
        }
        // The staged PDF is removed once it has been copied.
        assertEquals(listOf(png), File(rule.activity.cacheDir, "shared").walk().filter { it.isFile }.toList())
    }
}
