/*
 * Builds a private ArtworkStore on top of a legacy workspace session and checks that preparing it
 * turns that session into the first artwork, both in the library and in its archive on disk. The
 * session's drawing, reference metadata and opacity are saved through their storage objects before
 * prepare runs, because prepare is the step that picks them up.
 */
package org.melvovik.drawcomic

import android.content.Context
import android.graphics.Color
import androidx.compose.ui.unit.IntSize
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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

/** The artwork library behind the start and autosave (jobs 1, 2, 18). */
@RunWith(RobolectricTestRunner::class)
class ArtworkStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val size = IntSize(800, 600)
    private val stroke = StrokeSnapshot(DrawingBrush.Pencil, 4f, Color.BLACK, listOf(StrokePoint(10f, 20f), StrokePoint(30f, 40f)), 3)

    /**
     * Creates a new store rather than the shared one, prepares it with an 800 × 600 size and
     * blocks until that finishes.
     */
    private fun prepared() = ArtworkStore(context).also { runBlocking { it.prepare(size) } }

    /** Read without AtomicFile, whose openRead would delete a save in progress. */
    private fun stored(id: String) = File(context.filesDir, "artworks/active/$id.tracedrawing").inputStream().use { ArtworkArchive.read(it) }

    @Test
    fun theFirstArtworkCarriesTheLegacySession() {
        // A legacy drawing without a size is widened to its ink: 3000 + 4 / 2.
        val legacy = stroke.copy(points = listOf(StrokePoint(3000f, 50f)))
        // The drawing is saved without a width or height, so prepare has to derive them.
        WorkspaceSessionStorage.saveDrawing(context, DrawingDocumentSnapshot(listOf(legacy)))
        val corner = CornerReferenceLayoutSnapshot(5f, 6f, 120f)
        WorkspaceSessionStorage.saveMetadata(context, null, TraceCategory.Default, ReferenceDisplayMode.Corner, corner)
        CanvasPreferences.setOpacity(context, 0.5f)
        val artwork = prepared().library.value.current!!
        assertEquals(listOf(legacy), artwork.drawing.strokes)
        // The height stays at the prepared 600, since the ink at y 50 does not reach past it.
        assertEquals(3002 to 600, artwork.drawing.width to artwork.drawing.height)
        assertEquals(ReferenceDisplayMode.Corner, artwork.referenceMode)
        assertEquals(corner, artwork.cornerReferenceLayout)
        assertEquals(0.5f, artwork.referenceOpacity)
        // The archive written during prepare holds the same artwork as the library.
        assertEquals(artwork, stored(artwork.info.id))
    }
}
