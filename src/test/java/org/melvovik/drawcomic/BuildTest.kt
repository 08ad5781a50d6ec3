package org.melvovik.drawcomic

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.melvovik.drawcomic.model.ReferenceDisplayMode
import org.robolectric.RobolectricTestRunner

/** The build: aapt's R keeps the first commit's ids, and Robolectric reads the app's resources. */
@RunWith(RobolectricTestRunner::class)
class BuildTest {
    @Test
    fun resourcesKeepTheirIdsAndResolve() {
        assertEquals(0x7f090001, R.string.app_name)
        assertEquals(0x7f0a0009, R.style.Theme_TraceDrawing)
        assertEquals(0x7f0c0002, R.xml.share_paths)
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("DrawComic", context.getString(R.string.app_name))
        assertEquals(context.getString(R.string.reference_mode_corner), context.getString(ReferenceDisplayMode.Corner.titleRes))
    }
}
