/*
 * Tests two storage formats. LayerArchiveTest writes stroke lists with LayerArchive into memory,
 * reads them back, checks where the brush index sits in the bytes, and feeds damaged streams to be
 * rejected. ArtworkArchiveTest runs under Robolectric for Bitmap and a files directory: it writes
 * whole artworks with ArtworkArchive, reads them back, then takes the zip apart and rebuilds it to
 * forge foreign, reordered, oversized or truncated archives. Both use the shared stroke helper,
 * which derives every field from an index so that strokes differ and compare by value.
 */
package org.melvovik.drawcomic

import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.collections.immutable.persistentListOf
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.melvovik.drawcomic.drawing.CanvasViewportSnapshot
import org.melvovik.drawcomic.drawing.DrawingDocumentJson
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import org.melvovik.drawcomic.drawing.DrawingLayer
import org.melvovik.drawcomic.drawing.FilledArea
import org.melvovik.drawcomic.drawing.PaperSize
import org.melvovik.drawcomic.drawing.StrokeMask
import org.melvovik.drawcomic.drawing.StrokePoint
import org.melvovik.drawcomic.drawing.StrokeSnapshot
import org.melvovik.drawcomic.model.CornerReferenceLayoutSnapshot
import org.melvovik.drawcomic.model.DrawingBrush
import org.melvovik.drawcomic.model.ReferenceDisplayMode
import org.robolectric.RobolectricTestRunner

/**
 * Index 3 gives points (3, 5) and (43, 60) and colour Color.BLUE minus 3. The first point sets all
 * seven constructor values and the second only x and y, so both point forms pass through the
 * archive.
 */
private fun stroke(brush: DrawingBrush, index: Int, width: Float = 3f) = StrokeSnapshot(
    brush, width, Color.BLUE - index,
    listOf(StrokePoint(index.toFloat(), 5f, 0.7f, 1_000L + index, 0.3f, 0.9f, 0.2f), StrokePoint(index + 40f, 60f)),
    index % 4,
)

/** The layer ink format (LayerArchive). */
class LayerArchiveTest {
    // Writes into a byte array so tests can inspect and damage exact offsets.
    private fun bytes(strokes: List<StrokeSnapshot>) =
        ByteArrayOutputStream().also { LayerArchive.write(DataOutputStream(it), strokes) }.toByteArray()

    private fun read(bytes: ByteArray) = LayerArchive.read(DataInputStream(ByteArrayInputStream(bytes)))

    @Test
    fun everyBrushRoundTripsWithMasksFillAndBounds() {
        // Adds one eraser mask so mask storage is part of the round trip.
        val masked = stroke(DrawingBrush.GelPen, 1).copy(eraserMasks = listOf(StrokeMask(12f, listOf(StrokePoint(3f, 4f)), 1)))
        // A stroke with no points, two rectangles and an offset of (3, 4), so only the fill
        // carries its geometry.
        val filled = StrokeSnapshot(DrawingBrush.GelPen, 1f, Color.RED, emptyList(), fill = FilledArea(intArrayOf(1, 2, 30, 40, 5, 6, 7, 8), 3f, 4f))
        val strokes = DrawingBrush.entries.mapIndexed { index, brush -> stroke(brush, index) } + masked + filled
        val read = read(bytes(strokes))
        // The filled stroke is left out here because FilledArea defines no equals, so whole-stroke
        // equality would compare fill references; its fields are checked below.
        assertEquals(strokes.dropLast(1), read.dropLast(1))
        // Bounds are compared for every stroke, the filled one included, so bounds derived from
        // the fill must survive too.
        assertEquals(strokes.map { it.bounds }, read.map { it.bounds })
        val fill = read.last().fill!!
        assertArrayEquals(filled.fill!!.rectangles, fill.rectangles)
        assertEquals(3f to 4f, fill.offsetX to fill.offsetY)
        // A brush is stored as its place in this order (after the count and the 20-byte header).
        val order = "Pencil Watercolor Crayon GelPen Eraser TechnicalPen GPen ChiselMarker Airbrush InkPen FeltMarker ReedPen".split(" ").map(DrawingBrush::valueOf)
        // GPen is seventh in the list, so the Int at byte 24 of its one-stroke archive must read
        // 6.
        assertEquals(order.indices.toList(), order.map { ByteBuffer.wrap(bytes(listOf(stroke(it, 0)))).getInt(24) })
    }

    @Test
    fun aLargeLayerIsReadLazilyAndWrittenBackUnchanged() {
        // 700 strokes is the first size past the in-memory limit noted below, so this layer takes
        // the lazy path.
        val bytes = bytes(List(700) { stroke(DrawingBrush.Pencil, it) })
        val read = read(bytes)
        assertTrue(read is LayerArchive.StoredStrokes)
        // Reading the last stroke decodes it on demand from the stored bytes.
        assertEquals(stroke(DrawingBrush.Pencil, 699), read[699])
        // Writing the lazily read strokes back must give the exact original bytes.
        assertArrayEquals(bytes, bytes(read))
    }

    @Test
    fun damagedLayersAreRejected() {
        val bytes = bytes(listOf(stroke(DrawingBrush.Pencil, 0)))
        // Each case breaks the framing: one byte cut off, one trailing byte, and a trailing byte
        // after an empty layer.
        assertThrows(IllegalArgumentException::class.java) { read(bytes.copyOf(bytes.size - 1)) }
        assertThrows(IllegalArgumentException::class.java) { read(bytes + 0) }
        assertThrows(IllegalArgumentException::class.java) { read(bytes(emptyList()) + 0) }
        // The brush index is the first Int of the payload, after the count and the 20-byte header.
        assertThrows(IllegalArgumentException::class.java) { read(bytes.copyOf().also { it[27] = 12 }) }
        // A near-zero width is written without complaint but refused when read.
        assertThrows(IllegalArgumentException::class.java) { read(bytes(listOf(stroke(DrawingBrush.Pencil, 0, width = 0.001f)))) }
        val nan = stroke(DrawingBrush.Pencil, 0).copy(points = listOf(StrokePoint(Float.NaN, 0f)))
        assertThrows(IllegalArgumentException::class.java) { read(bytes(listOf(nan))) }
        // A layer under 700 strokes is read in memory, up to 24 MiB.
        assertThrows(IOException::class.java) { read(bytes.copyOf(4) + ByteArray(24 * 1024 * 1024 + 1)) }
        // readBounded accepts exactly the limit and throws IOException one byte over it.
        assertEquals(10, ByteArrayInputStream(ByteArray(10)).readBounded(10).size)
        assertThrows(IOException::class.java) { ByteArrayInputStream(ByteArray(11)).readBounded(10) }
    }
}

/** The .tracedrawing archive (ArtworkArchive). */
@RunWith(RobolectricTestRunner::class)
class ArtworkArchiveTest {
    /**
     * Robolectric provides the application context and a real files directory for the archive
     * file.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val file = File(context.filesDir, "test.tracedrawing")

    private fun reference(color: Int) =
        ArtworkReference(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(color) })

    /**
     * The inks layer is hidden, locked, at half opacity, has an eraser mask and is the selected
     * layer, and the history holds one older reference keyed by hash, so those settings all pass
     * through the archive.
     */
    private fun artwork(): Artwork {
        val inks = DrawingLayer(UUID.randomUUID().toString(), 2, "Inks", visible = false, locked = true, opacity = 0.5f,
            strokes = persistentListOf(stroke(DrawingBrush.InkPen, 1).copy(eraserMasks = listOf(StrokeMask(9f, listOf(StrokePoint(1f, 1f)), 1)))))
        val drawing = DrawingDocumentSnapshot(
            persistentListOf(DrawingLayer("drawing", strokes = persistentListOf(stroke(DrawingBrush.Pencil, 0))), inks),
            inks.id, 640, 480, PaperSize(210f, 297f),
        )
        val info = ArtworkInfo(UUID.randomUUID().toString(), 7, 1_000L, 2_000L, "Cat", 640, 480)
        val old = reference(Color.RED)
        return Artwork(info, drawing, null, reference(Color.GREEN), ReferenceDisplayMode.Corner,
            CornerReferenceLayoutSnapshot(10f, 20f, 150f), CanvasViewportSnapshot(2.5, 0.25, 0.75),
            true, 0.4f, mapOf(old.hash to old))
    }

    @Test
    fun anArtworkRoundTrips() {
        val artwork = artwork()
        ArtworkArchive.write(file, artwork)
        val loaded = ArtworkArchive.load(file)
        // References are removed for the whole-value comparison and checked by hash and history
        // keys instead.
        assertEquals(artwork.copy(reference = null, referenceHistory = emptyMap()), loaded.copy(reference = null, referenceHistory = emptyMap()))
        assertEquals(artwork.reference!!.hash, loaded.reference!!.hash)
        assertEquals(artwork.referenceHistory.keys, loaded.referenceHistory.keys)
        // readInfo must return the same info as a full load.
        assertEquals(artwork.info, ArtworkArchive.readInfo(file))
    }

    /**
     * Lists each zip entry's name and bytes in stored order.
     */
    private fun entries(bytes: ByteArray) = ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
        generateSequence { zip.nextEntry }.map { it.name to zip.readBytes() }.toList()
    }

    /**
     * Rebuilds a zip from such entries, so a test can change one entry and keep the rest.
     */
    private fun zip(entries: List<Pair<String, ByteArray>>) = ByteArrayOutputStream().also { output ->
        ZipOutputStream(output).use { zip -> entries.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes) } }
    }.toByteArray()

    /**
     * Replaces the first entry, which holds the header, with the given text under the name
     * artwork.json.
     */
    private fun withHeader(entries: List<Pair<String, ByteArray>>, text: String) =
        listOf("artwork.json" to text.encodeToByteArray()) + entries.drop(1)

    /** A written archive without references: its bytes, its entries and its header. */
    private fun written(): Triple<ByteArray, List<Pair<String, ByteArray>>, JSONObject> {
        // Without references, the entries are the header followed by one entry per layer, so
        // entries 1 and 2 are the two layers.
        ArtworkArchive.write(file, artwork().copy(reference = null, referenceHistory = emptyMap()))
        val entries = entries(file.readBytes())
        return Triple(file.readBytes(), entries, JSONObject(entries.first().second.decodeToString()))
    }

    @Test
    fun foreignOrDamagedArchivesAreRejected() {
        val (bytes, entries, header) = written()
        fun read(bytes: ByteArray) = ArtworkArchive.read(ByteArrayInputStream(bytes))
        // The unchanged re-zip must load, so each rejection below comes from its single change.
        read(zip(entries))
        // A foreign format name, an unsupported version and an unexpected extra entry each fail.
        assertThrows(IllegalArgumentException::class.java) { read(zip(withHeader(entries, JSONObject(header.toString()).put("format", "other").toString()))) }
        assertThrows(IllegalArgumentException::class.java) { read(zip(withHeader(entries, JSONObject(header.toString()).put("version", 3).toString()))) }
        assertThrows(IllegalArgumentException::class.java) { read(zip(entries + ("extra" to ByteArray(1)))) }
        // Layer entries must follow the header's layer order.
        assertThrows(IllegalArgumentException::class.java) { read(zip(listOf(entries[0], entries[2], entries[1]))) }
        // Padding the header with 1 MiB of spaces makes reading fail with IOException, so the
        // header's size is bounded.
        assertThrows(IOException::class.java) { read(zip(withHeader(entries, header.toString() + " ".repeat(1 shl 20)))) }
        // Half a file may fail in any way, so only some exception is required.
        assertThrows(Exception::class.java) { read(bytes.copyOf(bytes.size / 2)) }
    }

    @Test
    fun aVersionOneArchiveTakesTheCallersOpacity() {
        val strokes = listOf(stroke(DrawingBrush.Watercolor, 2))
        // A version 1 archive is built by hand: a header whose format is copied from a real
        // archive, plus one drawing.json entry.
        val header = JSONObject().put("format", written().third.getString("format"))
            .put("version", 1).put("id", UUID.randomUUID().toString()).put("number", 3).put("createdAt", 5L).put("modifiedAt", 6L)
            .put("referenceOpacity", 0.9)
        val json = DrawingDocumentJson.toJson(DrawingDocumentSnapshot(strokes, 300, 200))
        file.writeBytes(zip(listOf("artwork.json" to header.toString().encodeToByteArray(), "drawing.json" to json.encodeToByteArray())))
        // The caller's 0.6 wins over the 0.9 stored in the header.
        val loaded = ArtworkArchive.load(file, legacyOpacity = 0.6f)
        assertEquals(0.6f, loaded.referenceOpacity)
        assertEquals(strokes, loaded.drawing.strokes)
        // readInfo takes the 300 by 200 size from the drawing, since this header has no size
        // fields.
        assertEquals(300 to 200, ArtworkArchive.readInfo(file).run { width to height })
    }
}
