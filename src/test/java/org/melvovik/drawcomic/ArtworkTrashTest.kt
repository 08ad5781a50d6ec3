package org.melvovik.drawcomic

import android.content.Context
import android.net.Uri
import androidx.compose.ui.unit.IntSize
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The trash rules the artwork center rests on (job 13). */
@RunWith(RobolectricTestRunner::class)
class ArtworkTrashTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun trashingTheLastArtworkLeavesABlankOneAndTrashedArtworksCannotBeOpenedOrExported() = runBlocking {
        val store = ArtworkStore(context).also { it.prepare(IntSize(800, 600)) }
        val first = store.library.value.current!!.info
        store.moveToTrash(first.id, IntSize(640, 480))
        val blank = store.library.value.current!!.info
        assertEquals(listOf(blank), store.library.value.active)
        assertEquals(listOf(first), store.library.value.trash)
        assertEquals(Triple(2, 640, 480), Triple(blank.number, blank.width, blank.height))

        assertTrue(runCatching { store.open(first.id) }.isFailure)
        val target = File(context.cacheDir, "out.tracedrawing")
        assertTrue(runCatching { store.export(first.id, Uri.fromFile(target)) }.isFailure)
        assertFalse(target.exists())

        // Numbers keep counting past the trash; emptying it deletes the files.
        store.moveToTrash(blank.id, IntSize(640, 480))
        assertEquals(3, store.library.value.current!!.info.number)
        store.emptyTrash()
        assertTrue(store.library.value.trash.isEmpty())
        assertEquals(0, File(context.filesDir, "artworks/trash").list()!!.size)
    }
}
