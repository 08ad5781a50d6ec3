package org.melvovik.drawcomic

import android.content.Context
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.unit.IntSize
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import org.melvovik.drawcomic.drawing.StrokePoint
import org.melvovik.drawcomic.drawing.StrokeSnapshot
import org.melvovik.drawcomic.model.CornerReferenceLayoutSnapshot
import org.melvovik.drawcomic.model.DrawingBrush
import org.melvovik.drawcomic.model.ReferenceDisplayMode
import org.melvovik.drawcomic.model.TraceCategory
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The artwork library behind the start and autosave (jobs 1, 2, 18). */
@RunWith(RobolectricTestRunner::class)
class ArtworkStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val size = IntSize(800, 600)
    private val stroke = StrokeSnapshot(DrawingBrush.Pencil, 4f, Color.BLACK, listOf(StrokePoint(10f, 20f), StrokePoint(30f, 40f)), 3)

    private fun prepared() = ArtworkStore(context).also { runBlocking { it.prepare(size) } }

    /** Read without AtomicFile, whose openRead would delete a save in progress. */
    private fun stored(id: String) = File(context.filesDir, "artworks/active/$id.tracedrawing").inputStream().use { ArtworkArchive.read(it) }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun anEditIsSavedAfter350MillisecondsAndReadBackByANewStore() {
        val store = prepared()
        val library = store.library.value
        val artwork = library.current!!
        assertEquals(listOf(artwork.info), library.active)

        store.update(artwork.info.id) { it.copy(drawing = it.drawing.withStrokes(listOf(stroke))) }
        idle(300)
        assertEquals(0, stored(artwork.info.id).drawing.strokes.size)
        idle(60)
        for (attempt in 0 until 100) {
            if (stored(artwork.info.id).drawing.strokes.isNotEmpty()) break
            Thread.sleep(20)
            idle(10)
        }
        val reopened = prepared().library.value.current!!
        assertEquals(artwork.info.id, reopened.info.id)
        assertEquals(listOf(stroke), reopened.drawing.strokes)
        assertTrue(reopened.info.modifiedAt > artwork.info.modifiedAt)
    }

    @Test
    fun theFirstArtworkCarriesTheLegacySession() {
        // A legacy drawing without a size is widened to its ink: 3000 + 4 / 2.
        val legacy = stroke.copy(points = listOf(StrokePoint(3000f, 50f)))
        WorkspaceSessionStorage.saveDrawing(context, DrawingDocumentSnapshot(listOf(legacy)))
        val corner = CornerReferenceLayoutSnapshot(5f, 6f, 120f)
        WorkspaceSessionStorage.saveMetadata(context, null, TraceCategory.Default, ReferenceDisplayMode.Corner, corner)
        CanvasPreferences.setOpacity(context, 0.5f)
        val artwork = prepared().library.value.current!!
        assertEquals(listOf(legacy), artwork.drawing.strokes)
        assertEquals(3002 to 600, artwork.drawing.width to artwork.drawing.height)
        assertEquals(ReferenceDisplayMode.Corner, artwork.referenceMode)
        assertEquals(corner, artwork.cornerReferenceLayout)
        assertEquals(0.5f, artwork.referenceOpacity)
        assertEquals(artwork, stored(artwork.info.id))
    }
}
