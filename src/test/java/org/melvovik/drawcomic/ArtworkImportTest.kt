/*
 * Calls ArtworkImport.read directly on files in the cache directory to pin down how the extension
 * and the MIME type choose between an archive, an image and a PDF, and which inputs are refused.
 * The last test instead starts MainActivity with an ACTION_SEND intent for a three-page PDF built
 * with PdfBox. It steps to the second page, confirms, and checks the layers of the resulting
 * artwork. The png helper at the end encodes a blank image with ImageIO and is shared with other
 * test files.
 */
package org.melvovik.drawcomic

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import org.melvovik.drawcomic.drawing.PaperSize
import org.melvovik.drawcomic.drawing.PdfLayerRole
import org.melvovik.drawcomic.drawing.StrokePoint
import org.melvovik.drawcomic.drawing.StrokeSnapshot
import org.melvovik.drawcomic.model.DrawingBrush
import org.robolectric.RobolectricTestRunner

/** How ArtworkImport tells archives, images and PDFs apart, and what it refuses (job 14). */
@RunWith(RobolectricTestRunner::class)
class ArtworkImportTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * The rule starts no activity, because only the PDF test needs one and it launches it through
     * ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @After fun forgetStore() = forgetSharedStore()

    private fun file(name: String, bytes: ByteArray) = File(context.cacheDir, name).apply { writeBytes(bytes) }


    /**
     * Wraps the file in an ArtworkHandoff with an optional MIME type and blocks until the
     * suspending read returns.
     */
    private fun read(file: File, mime: String? = null) = runBlocking {
        ArtworkImport.read(context, ArtworkHandoff(Uri.fromFile(file), mime))
    }

    @Test
    fun theTypeComesFromTheExtensionOrTheMimeTypeAndAnythingElseOpensAsAnArchive() {
        val bytes = png(4, 4)
        // The .tracedrawing extension wins over an image MIME type.
        assertTrue(read(file("a.tracedrawing", bytes), "image/png") is ArtworkImport.Original)
        assertTrue(read(file("b", bytes), "application/vnd.tracedrawing.artwork") is ArtworkImport.Original)
        // A .txt file with the wildcard type falls back to opening as an archive.
        assertTrue(read(file("notes.txt", bytes), "*/*") is ArtworkImport.Original)
        // With no MIME type, the JPG extension makes this an image regardless of case, and only
        // the last extension is removed from the name.
        val image = read(file("photo.final.JPG", bytes)) as ArtworkImport.Image
        assertEquals("photo.final", image.name)
        assertTrue(image.bytes.contentEquals(bytes))
        // With no extension the image MIME type decides, and the whole file name is kept.
        assertEquals("blob", (read(file("blob", bytes), "image/png") as ArtworkImport.Image).name)
        // Names are capped at 128 characters.
        assertEquals("n".repeat(128), (read(file("n".repeat(200) + ".png", bytes)) as ArtworkImport.Image).name)
    }

    @Test
    fun anImageOver64MiBAndAnUnreadablePdfAreRefused() {
        val large = File(context.cacheDir, "large.png")
        // setLength makes a file of 67,108,865 bytes, one byte over 64 MiB, without writing its
        // contents.
        RandomAccessFile(large, "rw").use { it.setLength(64L * 1024 * 1024 + 1) }
        try {
            read(large)
            // This line is reached only if no IOException was thrown.
            fail()
        } catch (expected: IOException) {
        }
        try {
            read(file("broken.pdf", "not a pdf".toByteArray()))
            fail()
        } catch (expected: Exception) {
        }
        // The PDF's working copy is removed again.
        assertTrue(context.cacheDir.listFiles { it: File -> it.name.startsWith("pdf-import-") }!!.isEmpty())
    }

    @Test
    fun aPdfSharedWithTheAppShowsItsPagesAndThePickedOneBecomesALockedPageLayerUnderABlankDrawingLayer() {
        val pdf = File(context.cacheDir, "Doc.pdf")
        PDDocument().use { document ->
            listOf(PDRectangle.A4, PDRectangle(842f, 595f), PDRectangle.A5).forEach { document.addPage(PDPage(it)) }
            document.save(pdf)
        }
        // ACTION_SEND carries the file in EXTRA_STREAM rather than as the intent's data.
        val send = Intent(Intent.ACTION_SEND).setClass(context, MainActivity::class.java)
            .setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf))
        // use closes the scenario, and with it the activity, before the store is read.
        ActivityScenario.launch<MainActivity>(send).use {
            compose.settle()
            // The page counter shows the total of three pages.
            compose.onNodeWithText("/ 3").assertExists()
            // The first page's preview is drawn.
            compose.onNode(hasContentDescription("Page 1") and hasAnyAncestor(hasTestTag("pdf.import.preview"))).assertExists()
            // Steps from page 1 to page 2 before confirming.
            compose.onNodeWithTag("pdf.import.next").performClick()
            compose.settle()
            compose.onNodeWithTag("pdf.import.confirm").performClick()
            compose.settle()
        }
        val artwork = ArtworkStore.shared(context).library.value.current!!
        assertEquals("Doc · Page 2", artwork.info.name)
        val drawing = artwork.drawing
        // The paper takes the picked page's own size, so it is the landscape page 2 rather than
        // A4.
        assertEquals(PaperSize(842f, 595f), drawing.paper)
        assertEquals(PdfPageLayers.canvasSize(PaperSize(842f, 595f)), androidx.compose.ui.unit.IntSize(drawing.width, drawing.height))
        // The page layer comes first and the blank drawing layer second, and drawing goes to the
        // blank one.
        val (page, blank) = drawing.layers
        assertEquals(PdfLayerRole.Page, page.pdf!!.role)
        assertTrue(page.locked)
        assertEquals(2, page.number)
        assertEquals(blank.id, drawing.activeLayerId)
        assertNull(blank.pdf)
        // The page layer keeps the PDF's bytes.
        assertNotNull(page.pdf!!.bytes)
        // The import's working copy is gone.
        assertTrue(context.cacheDir.listFiles { it: File -> it.name.startsWith("pdf-import-") }!!.isEmpty())
    }
}

/**
 * Encodes a width × height TYPE_INT_RGB image as PNG bytes; nothing is drawn on it, so it is all
 * black.
 */
internal fun png(width: Int, height: Int) = ByteArrayOutputStream().also {
    ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it)
}.toByteArray()
