/*
 * Launches MainActivity with an ACTION_VIEW intent for a PNG file and checks that the image
 * becomes the current artwork. It then imports a .tracedrawing archive through the center's
 * document picker and checks that it arrives as a renumbered copy. The image file is written while
 * the test instance is built, before the rule launches the activity. The picker's result is
 * delivered through Robolectric's activity shadow.
 */
package org.melvovik.drawcomic

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.io.File
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import org.melvovik.drawcomic.drawing.StrokePoint
import org.melvovik.drawcomic.drawing.StrokeSnapshot
import org.melvovik.drawcomic.model.DrawingBrush
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Files opened with the app from outside or picked in the center (job 14). */
@RunWith(RobolectricTestRunner::class)
class ArtworkHandoffTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Written during construction, ahead of the rule below, because the launch intent points at
     * this file.
     */
    private val image = File(context.cacheDir, "sunset.png").apply { writeBytes(png(64, 48)) }

    private fun view(file: File) = Intent(Intent.ACTION_VIEW, Uri.fromFile(file), context, MainActivity::class.java)

    /**
     * The rule takes its activity from the scenario's onActivity callback; the non-null assertion
     * relies on that callback having run before onActivity returns.
     */
    @get:Rule val rule = AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(view(image))) { scenarioRule ->
        var activity: MainActivity? = null
        scenarioRule.scenario.onActivity { activity = it }
        activity!!
    }

    @After fun forgetStore() = forgetSharedStore()

    @Test
    fun anImageOpenedWithTheAppAndAnArchivePickedInTheCenterBecomeTheCurrentArtwork() {
        rule.settle()
        val store = ArtworkStore.shared(rule.activity)
        var current = store.library.value.current!!
        // The count is the launch's own artwork plus the imported image.
        assertEquals(2, store.library.value.active.size)
        // The artwork's name is the file name without its extension.
        assertEquals("sunset", current.info.name)
        assertEquals(64 to 48, current.reference!!.bitmap.let { it.width to it.height })
        // The handoff was consumed, so no incoming file is left waiting.
        assertNull(rule.activity.incoming.value)

        val stroke = StrokeSnapshot(DrawingBrush.Pencil, 4f, Color.BLACK, listOf(StrokePoint(10f, 20f), StrokePoint(30f, 40f)), 3)
        val shared = UUID.randomUUID().toString()
        val archive = File(context.cacheDir, "shared.tracedrawing")
        // The archive is written with id shared and number 7 so the test can see both values
        // replaced on import.
        ArtworkArchive.write(archive, Artwork(ArtworkInfo(shared, 7, 1, 2, "Shared"), DrawingDocumentSnapshot(listOf(stroke), 300, 200)))
        // An archive picked with the center's "Import file" (the system's document picker).
        rule.onNodeWithContentDescription("Artworks").performClick()
        rule.settle()
        rule.onNodeWithContentDescription("Import file").performClick()
        rule.settle()
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(archive)))
        rule.settle()
        current = store.library.value.current!!
        // A copy with a fresh id and the next number.
        assertEquals(3, store.library.value.active.size)
        assertNotEquals(shared, current.info.id)
        // The store assigns the next free number, 3, instead of keeping 7.
        assertEquals(3, current.info.number)
        assertEquals("Shared", current.info.name)
        assertEquals(listOf(stroke), current.drawing.strokes)
    }
}
