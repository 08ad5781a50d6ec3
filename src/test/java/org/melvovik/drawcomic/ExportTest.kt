/*
 * Drives MainActivity's export panel under Robolectric, clicking Compose nodes and then checking
 * the files, intents and MediaStore rows that result. StubServer serves the configuration assets.
 * settle pumps Compose, the main looper and real time between clicks because the export and
 * configuration work finish later. savedPngInk runs the Save to Files path and returns the black
 * pixels of the saved PNG. Two tests compare those pixels with a QR code drawn locally or expect
 * none. The third test shares a PNG, saves it to Photos, then saves a vector PDF through the
 * document picker.
 */
package org.melvovik.drawcomic

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.io.DataInputStream
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.melvovik.drawcomic.drawing.ArtworkExporter
import org.melvovik.drawcomic.drawing.ArtworkQrCode
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import org.melvovik.drawcomic.drawing.StrokePoint
import org.melvovik.drawcomic.drawing.StrokeSnapshot
import org.melvovik.drawcomic.model.DrawingBrush
import org.melvovik.drawcomic.stubs.StubServer
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The export job, through MainActivity as a user reaches it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FileImageDecoder::class])
class ExportTest {
    /**
     * Order 0 makes this the outer rule, so the stub is up before the activity starts and stays up
     * until the activity ends.
     */
    @get:Rule(order = 0) val stub = StubServer()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Clears the shared store after every test, so the store state is not carried from one test
     * into the next.
     */
    @After fun forgetStore() = forgetSharedStore()

    /**
     * Each of the 30 rounds waits for Compose to idle, advances the main looper by 100 ms of fake
     * time, and sleeps 20 ms so background threads can run: about 3 s fake and 600 ms real in all.
     */
    private fun settle() {
        repeat(30) {
            rule.waitForIdle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * Every click is followed by a full settle.
     */
    private fun click(node: androidx.compose.ui.test.SemanticsNodeInteraction) {
        node.performClick()
        settle()
    }

    /**
     * Opens the picker, so the configuration loads, then saves a PNG of the empty canvas to files:
     * its width, height and black pixels (the legacy graphics outline rectangles, so a QR code is
     * compared with one drawn here, not decoded).
     */
    private fun savedPngInk(): Triple<Int, Int, List<Int>> {
        settle()
        click(rule.onNodeWithTag("canvas.templatePicker"))
        // Polls up to 100 settle rounds until the template "Cat" shows, meaning the configuration
        // has loaded. runCatching turns the failed assertion into a result, and once the template
        // shows, the remaining rounds only re-check.
        repeat(100) { if (runCatching { rule.onNodeWithText("Cat").assertExists() }.isFailure) settle() }
        click(rule.onNodeWithTag("panel.close"))
        click(rule.onNodeWithContentDescription("Export"))
        click(rule.onNodeWithTag("export.size"))
        // Original size makes the PNG exactly the canvas size.
        click(rule.onNodeWithText("Original"))
        click(rule.onNodeWithTag("export.share"))
        click(rule.onNodeWithText("Save to Files"))
        // The file that the picker result will point at.
        val saved = File(rule.activity.filesDir, "saved.png")
        // The create-document intent that Save to Files started.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        // Answers the picker on the UI thread with a file Uri.
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(saved))) }
        settle()
        val png = ImageIO.read(saved)
        // getRGB returns packed ARGB row by row, so index = y × width + x, the same layout
        // getPixels uses below.
        return Triple(png.width, png.height, black(png.getRGB(0, 0, png.width, png.height, null, 0, png.width)))
    }

    /**
     * Indices of opaque pure black pixels (Color.BLACK has full alpha).
     */
    private fun black(pixels: IntArray) = pixels.indices.filter { pixels[it] == Color.BLACK }

    @Test
    fun aSavedPngCarriesAQrCodeOfTheLinkTheConfigurationGives() {
        val (width, height, ink) = savedPngInk()
        // A blank bitmap the same size as the saved PNG.
        val code = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Draws the code for the configured link as one strip covering the whole picture, as the
        // export does.
        ArtworkQrCode("https://app.example/install", width, height).draw(Canvas(code), 0, height)
        val pixels = IntArray(width * height).also { code.getPixels(it, 0, width, 0, 0, width, height) }
        // The ink must exist and sit on exactly the same pixels.
        assertTrue(ink.isNotEmpty() && ink == black(pixels))
    }

    @Test
    fun aSavedPngHasNoQrCodeWhenTheConfigurationGivesNoLink() {
        val name = "/trace_drawing_kit_configuration_support_topics.json"
        // Serves the configuration with the install link removed from it.
        stub.assets[name] = File("stubs/data/assets$name").readText().replace("https://app.example/install", "")
        // No black pixel at all, because the empty canvas carries no code.
        assertTrue(savedPngInk().third.isEmpty())
    }

    @Test
    fun aSharedPngHasTheCanvasSizeGoesToPhotosAndAVectorPdfIsSavedToFiles() {
        settle()
        val store = ArtworkStore.shared(rule.activity)
        val artwork = store.library.value.current!!
        // A two-point black pencil stroke.
        val stroke = StrokeSnapshot(DrawingBrush.Pencil, 4f, Color.BLACK, listOf(StrokePoint(10f, 20f), StrokePoint(30f, 40f)), 3)
        rule.runOnUiThread {
            store.update(artwork.info.id) {
                // The name holds a slash, which the staged file name must replace.
                it.copy(info = it.info.copy(name = "a/b"), drawing = DrawingDocumentSnapshot(listOf(stroke), artwork.drawing.width, artwork.drawing.height))
            }
        }
        click(rule.onNodeWithContentDescription("Export"))
        click(rule.onNodeWithTag("export.size"))
        click(rule.onNodeWithText("Original"))
        click(rule.onNodeWithTag("export.share"))
        click(rule.onNodeWithText("Share…"))

        // The chooser wraps the SEND intent in EXTRA_INTENT.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("image/png", send.type)
        // The stream is a content Uri from the app's FileProvider, not a file path.
        assertEquals("org.melvovik.drawcomic.fileprovider", uri.authority)
        // single() requires exactly one file staged under shared.
        val png = File(rule.activity.cacheDir, "shared").walk().single { it.isFile }
        assertEquals("a_b.png", png.name)
        // After the 8-byte PNG signature come the IHDR chunk's 4-byte length and 4-byte type.
        // Width and height follow as big-endian ints, which is how DataInputStream reads them.
        DataInputStream(png.inputStream()).use { input ->
            input.skipBytes(16)
            assertEquals(artwork.drawing.width, input.readInt())
            assertEquals(artwork.drawing.height, input.readInt())
        }

        // Save to Photos: the same PNG lands in a new MediaStore row.
        click(rule.onNodeWithTag("export.photos"))
        // The first MediaStore row id.
        val photo = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)
        // The photo holds the same bytes as the staged PNG.
        assertTrue(rule.activity.contentResolver.openInputStream(photo)!!.use { it.readBytes() }.contentEquals(png.readBytes()))
        assertEquals("Saved to Photos", ShadowToast.getTextOfLatestToast())

        click(rule.onNodeWithTag("export.format.pdf"))
        click(rule.onNodeWithTag("export.pdfRendering"))
        click(rule.onNodeWithText("Vector"))
        click(rule.onNodeWithTag("export.share"))
        click(rule.onNodeWithText("Save to Files"))
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        // The suggested title uses the same slash-free name, with the PDF extension.
        assertEquals("a_b.pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
        val saved = File(rule.activity.filesDir, "saved.pdf")
        rule.runOnUiThread {
            shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(saved)))
        }
        settle()
        // The page size the exporter uses for this drawing.
        val paper = ArtworkExporter.paper(artwork.drawing)
        PDDocument.load(saved).use { document ->
            assertEquals(1, document.numberOfPages)
            assertEquals(paper.width, document.getPage(0).mediaBox.width, 0.01f)
            assertEquals(paper.height, document.getPage(0).mediaBox.height, 0.01f)
        }
        // The staged PDF is removed once it has been copied.
        assertEquals(listOf(png), File(rule.activity.cacheDir, "shared").walk().filter { it.isFile }.toList())
    }
}
