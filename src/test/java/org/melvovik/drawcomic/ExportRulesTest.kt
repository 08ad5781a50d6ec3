/*
 * Checks under Robolectric the rules that decide an exported artwork's file: the pixel edge picked
 * from format, size and PDF rendering, whether a PDF page embeds a raster image, where the QR
 * code's white ground lands and how drawing in strips shifts it, how a photo reaches MediaStore,
 * and where staged exports are placed and pruned. The sizing and PDF tests build stroke-less
 * DrawingDocumentSnapshots of a chosen width and height. The remaining tests call ArtworkQrCode,
 * saveArtworkToPhotos and stageTarget directly. The tests share nothing but the application
 * context.
 */
package org.melvovik.drawcomic

import android.content.ContentUris
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.melvovik.drawcomic.drawing.ArtworkExporter
import org.melvovik.drawcomic.drawing.ArtworkOutput
import org.melvovik.drawcomic.drawing.ArtworkQrCode
import org.melvovik.drawcomic.drawing.CanvasImageRenderer
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import org.melvovik.drawcomic.drawing.ExportFormat
import org.melvovik.drawcomic.drawing.ExportSize
import org.melvovik.drawcomic.drawing.PdfRendering
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules an export's file rests on: its size, its PDF kind, the QR code's place, where it lands. */
@RunWith(RobolectricTestRunner::class)
class ExportRulesTest {
    /**
     * Supplies the cache dir for PDF targets and staged folders, and the content resolver that the
     * photo test shadows.
     */
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    /**
     * Has no strokes, so only width and height feed the size rules.
     */
    private fun drawing(width: Int, height: Int) = DrawingDocumentSnapshot(emptyList(), width, height)

    @Test
    fun exportEdgesFollowTheSizeAndTheFormat() {
        val wide = drawing(1000, 500)
        // Defaults to the 1000×500 drawing, whose long side is 1000.
        fun edge(output: ArtworkOutput, of: DrawingDocumentSnapshot = wide) = output.edge(of)
        // PNG and vector PDF: three times the long side within 2560..4096, the long side, or 8192.
        assertEquals(3000, edge(ArtworkOutput(size = ExportSize.Standard)))
        // The long side is 3000, so three times it is 9000, which is capped at 4096.
        assertEquals(4096, edge(ArtworkOutput(size = ExportSize.Standard), drawing(3000, 100)))
        // The long side is 300, so three times it is 900, which is raised to the 2560 floor.
        assertEquals(2560, edge(ArtworkOutput(size = ExportSize.Standard), drawing(300, 100)))
        // Original takes the long side itself.
        assertEquals(1000, edge(ArtworkOutput(size = ExportSize.Original)))
        // Ultra gives 8192 whatever the drawing.
        assertEquals(8192, edge(ArtworkOutput(size = ExportSize.Ultra)))
        // A vector PDF follows the size as a PNG does, so Original still gives 1000.
        assertEquals(1000, edge(ArtworkOutput(ExportFormat.Pdf, ExportSize.Original, pdfRendering = PdfRendering.Vector)))
        // A texture PDF ignores the size: four times the long side, at most 8192 but never under it.
        assertEquals(4000, edge(ArtworkOutput(ExportFormat.Pdf, ExportSize.Original)))
        // Four times 3000 is 12000, which the cap cuts to 8192.
        assertEquals(8192, edge(ArtworkOutput(ExportFormat.Pdf, ExportSize.Original), drawing(3000, 100)))
        // Four times 10000 passes the cap, but the edge may not fall below the long side, so it
        // stays 10000.
        assertEquals(10000, edge(ArtworkOutput(ExportFormat.Pdf), drawing(10000, 20)))
        // The short side keeps the canvas's ratio.
        assertEquals(3000 to 1500, CanvasImageRenderer.dimensions(wide, 3000))
    }

    @Test
    fun aTexturePdfHoldsOneImageAndAVectorPdfNone() {
        PdfPageLayers.initialize(context)
        // With this 400×300 canvas, 0.24 pt per pixel gives a 96×72 pt page, and a texture edge of
        // 4 × 400 = 1600 gives a 1600×1200 image.
        val drawing = drawing(400, 300)
        fun write(rendering: PdfRendering): List<PDImageXObject> {
            // Each rendering gets its own target in the cache dir.
            val target = File(context.cacheDir, "$rendering.pdf")
            // Blocks until the file is fully written, so it can be loaded right after.
            runBlocking {
                ArtworkExporter.write(target, ArtworkOutput(ExportFormat.Pdf, pdfRendering = rendering), drawing, null, 0.22f, "https://example.com")
            }
            // use closes the loaded document once the images are collected.
            return PDDocument.load(target).use { document ->
                val page = document.getPage(0)
                // Without a paper size, each canvas pixel is 0.24 pt.
                assertEquals(96f, page.mediaBox.width, 0.01f)
                // 300 px × 0.24 = 72 pt.
                assertEquals(72f, page.mediaBox.height, 0.01f)
                // Keeps only image XObjects from the page resources and drops other XObject kinds.
                page.resources.xObjectNames.map { page.resources.getXObject(it) }.filterIsInstance<PDImageXObject>()
            }
        }
        // single() fails unless the texture page holds exactly one image.
        val texture = write(PdfRendering.Texture).single()
        assertEquals(1600 to 1200, texture.width to texture.height)
        // A vector page embeds no raster image at all.
        assertTrue(write(PdfRendering.Vector).isEmpty())
    }

    @Test
    fun theQrCodeSitsInTheBottomRightCornerOfItsStrip() {
        // Collects every rectangle the QR code draws, in call order.
        val drawn = mutableListOf<RectF>()
        // Overrides only drawRect, so rectangle geometry is recorded rather than painted, and
        // other draw calls are not seen.
        val canvas = object : Canvas() {
            override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
                drawn += RectF(left, top, right, bottom)
            }
        }
        // A code for a 1000×800 picture: its short side is 800, so a fifth is 160 and a fiftieth
        // is 16.
        val code = ArtworkQrCode("https://example.com", 1000, 800)
        // Draws a strip starting at row 0 and 800 rows tall, which covers the whole picture.
        code.draw(canvas, 0, 800)
        // The white ground comes first: a square of at most a fifth of the short side, inset by a
        // fiftieth of it (16 px) from the right and bottom edges.
        val ground = drawn.first()
        // 1000 − 16.
        assertEquals(984f, ground.right)
        // 800 − 16.
        assertEquals(784f, ground.bottom)
        assertEquals(ground.width(), ground.height())
        // At most 160 (a fifth of 800) and more than 120.
        assertTrue(ground.width() <= 160f && ground.width() > 120f)
        // A strip above the code draws nothing; a strip through it draws in strip coordinates.
        drawn.clear()
        // Rows 0..500 end above the ground, whose top is at least 784 − 160 = 624.
        code.draw(canvas, 0, 500)
        assertTrue(drawn.isEmpty())
        // Rows 700..800 cross the code, so its coordinates are shifted up by the strip top.
        code.draw(canvas, 700, 100)
        // 784 − 700 = 84.
        assertEquals(84f, drawn.first().bottom)
    }

    @Test
    fun aPhotoIsWrittenAsAPendingPictureThenPublished() {
        // Three known bytes, to be compared with what the resolver receives.
        val source = File(context.cacheDir, "Artwork 1.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val written = ByteArrayOutputStream()
        val resolver = shadowOf(context.contentResolver)
        // Catches writes to the row id that the single insert is expected to get.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), written)
        saveArtworkToPhotos(context, source)
        // single() requires exactly one insert.
        val values = resolver.insertStatements.single().contentValues
        assertEquals("Artwork 1.png", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("Pictures", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        // IS_PENDING set to 1 at insert keeps the row hidden from other apps until it is cleared.
        assertEquals(1, values.getAsInteger(MediaStore.Images.Media.IS_PENDING))
        assertEquals(listOf<Byte>(1, 2, 3), written.toByteArray().toList())
        // Exactly one update, which clears IS_PENDING and publishes the row.
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.Images.Media.IS_PENDING))
    }

    @Test
    fun eachStagedExportGetsItsOwnFolderAndDayOldOnesAreRemoved() {
        val shared = File(context.cacheDir, "shared")
        // 25 hours old, which is past a day.
        val old = File(shared, "export-old").apply { mkdirs(); setLastModified(System.currentTimeMillis() - 25 * 3_600_000L) }
        // 23 hours old, which is within a day.
        val recent = File(shared, "export-recent").apply { mkdirs(); setLastModified(System.currentTimeMillis() - 23 * 3_600_000L) }
        // Dated at the epoch but without the export- prefix, so the test expects pruning to leave
        // it alone.
        val other = File(shared, "other").apply { mkdirs(); setLastModified(0) }
        // The same name twice with different formats; the default output is PNG.
        val first = stageTarget(context, "Artwork 1", ArtworkOutput(ExportFormat.Pdf))
        val second = stageTarget(context, "Artwork 1", ArtworkOutput())
        assertEquals("Artwork 1.pdf", first.name)
        assertEquals("Artwork 1.png", second.name)
        // Each call gets its own folder, so two exports with the same name do not collide.
        assertTrue(first.parentFile!!.name.startsWith("export-") && first.parentFile != second.parentFile)
        assertEquals(shared, first.parentFile!!.parentFile)
        // Pruning happened while staging: only the old export- folder is gone.
        assertFalse(old.exists())
        assertTrue(recent.exists() && other.exists())
    }
}
