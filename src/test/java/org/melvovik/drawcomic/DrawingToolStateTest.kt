package org.melvovik.drawcomic

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.melvovik.drawcomic.model.DrawingBrush
import org.melvovik.drawcomic.model.DrawingToolState
import org.robolectric.RobolectricTestRunner

class BrushWidthsTest {
    @Test
    fun normalizeClampsAndRoundsToOneDecimal() {
        assertEquals(45.7f, BrushWidths.normalize(45.67f, 90f))
        assertEquals(0.1f, BrushWidths.normalize(0.04f, 90f))
        assertEquals(90f, BrushWidths.normalize(95f, 90f))
        assertEquals(60f, BrushWidths.normalize(95f, 60f))
        assertEquals(0.1f, BrushWidths.normalize(Float.NaN, 90f))
        assertEquals(0.1f, BrushWidths.normalize(Float.POSITIVE_INFINITY, 90f))
    }
}

/** The brush, widths and colour kept between runs (job 2). */
@RunWith(RobolectricTestRunner::class)
class DrawingToolStateTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val preferences = context.getSharedPreferences("drawcomic.workspace.session.metadata", Context.MODE_PRIVATE)

    @Test
    fun theToolStateRoundTripsWithNormalizedWidths() {
        val widths = mapOf(DrawingBrush.Watercolor to 16f, DrawingBrush.Eraser to 60f, DrawingBrush.InkPen to 12.34f, DrawingBrush.Airbrush to 120f)
        val state = DrawingToolState(DrawingBrush.Eraser, DrawingBrush.Watercolor, widths, 0xFF336699.toInt())
        DrawingToolStateStorage.save(context, state)
        val expected = widths + mapOf(DrawingBrush.InkPen to 12.3f, DrawingBrush.Airbrush to 90f)
        assertEquals(state.copy(widths = expected), DrawingToolStateStorage.load(context))
    }

    @Test
    fun aLegacySingleWidthGoesToTheLastNonEraserBrush() {
        preferences.edit()
            .putString("drawcomic.tool.activeBrush", "eraser").putString("drawcomic.tool.lastNonEraserBrush", "eraser")
            .putFloat("drawcomic.tool.strokeWidth", 7f).commit()
        assertEquals(DrawingToolState(DrawingBrush.Eraser, DrawingBrush.Pencil, mapOf(DrawingBrush.Pencil to 7f), 0xFF000000.toInt()), DrawingToolStateStorage.load(context))
        preferences.edit().putString("drawcomic.tool.activeBrush", "crayon").putFloat("drawcomic.tool.brushStrokeWidth", 9.24f).commit()
        assertEquals(mapOf(DrawingBrush.Crayon to 9.2f), DrawingToolStateStorage.load(context).widths)
        // Per-brush widths win over the legacy one, and a save drops the legacy keys.
        preferences.edit().putFloat("drawcomic.tool.width.gPen", 4f).commit()
        val state = DrawingToolStateStorage.load(context)
        assertEquals(mapOf(DrawingBrush.GPen to 4f), state.widths)
        DrawingToolStateStorage.save(context, state)
        assertTrue(preferences.all.keys.none { it == "drawcomic.tool.strokeWidth" || it == "drawcomic.tool.brushStrokeWidth" })
    }
}
