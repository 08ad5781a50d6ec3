package org.melvovik.drawcomic

import androidx.test.core.app.ApplicationProvider
import kotlinx.collections.immutable.persistentListOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import org.melvovik.drawcomic.drawing.DrawingLayer
import org.melvovik.drawcomic.drawing.FillOptions
import org.melvovik.drawcomic.model.ReferenceDisplayMode
import org.robolectric.RobolectricTestRunner

/** The rules the layers, fill and corner reference jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class LayerRulesTest {
    private fun document(active: String, vararg layers: DrawingLayer) =
        DrawingDocumentSnapshot(persistentListOf(*layers), active, 100, 100)

    private val a = DrawingLayer("a", 1)
    private val b = DrawingLayer("b", 2)
    private val c = DrawingLayer("c", 3)
    private val d = DrawingLayer("d", 4)

    @Test
    fun removingTheActiveLayerFallsBackToTheKeptLayerBelowItOrTheLastEditableOne() {
        // The layer below c is b, which goes too, so a becomes active.
        assertEquals("a", document("c", a, b, c, d).removeLayers(setOf("b", "c")).activeLayerId)
        assertEquals("b", document("c", a, b, c, d).removeLayers(setOf("c")).activeLayerId)
        // With the first layer removed there is none below, so the first kept one is taken.
        assertEquals("b", document("a", a, b, c).removeLayers(setOf("a")).activeLayerId)
        // A locked or hidden candidate gives way to the last editable layer.
        assertEquals("d", document("c", a, b.copy(locked = true), c, d).removeLayers(setOf("c")).activeLayerId)
        assertEquals("d", document("c", a, b.copy(visible = false), c, d).removeLayers(setOf("c")).activeLayerId)
        // Removing another layer keeps the active one.
        assertEquals("c", document("c", a, b, c).removeLayers(setOf("a")).activeLayerId)
        // Removing every layer leaves one fresh layer, active.
        val emptied = document("a", a, b).removeLayers(setOf("a", "b"))
        assertEquals(listOf(emptied.activeLayerId), emptied.layers.map { it.id })
        assertNull(emptied.layers.single().name)
    }

    @Test
    fun newAndDuplicatedLayersGoAboveTheActiveOneAndMovesStopAtTheEnds() {
        val added = document("a", a, c).newLayer()
        assertEquals(listOf("a", added.activeLayerId, "c"), added.layers.map { it.id })
        assertEquals(4, added.activeLayer.number)
        val copied = document("a", a, c).duplicateLayer("a", "Layer 1 copy")
        assertEquals("a", copied.layers[0].id)
        assertEquals(copied.activeLayerId, copied.layers[1].id)
        assertEquals("Layer 1 copy", copied.activeLayer.name)
        assertEquals(4, copied.activeLayer.number)
        assertEquals(listOf("b", "a", "c"), document("a", a, b, c).moveLayer("a", 1).layers.map { it.id })
        assertEquals(listOf("b", "c", "a"), document("a", a, b, c).moveLayer("a", 5).layers.map { it.id })
        val unchanged = document("a", a, b, c)
        assertEquals(unchanged, unchanged.moveLayer("c", 1))
        assertEquals(unchanged, unchanged.moveLayer("x", 1))
    }

    @Test
    fun fillOptionsKeepOnlyWhatThePreferencesCanHold() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        assertEquals(FillOptions(), CanvasPreferences.fill(context))
        CanvasPreferences.saveFill(context, FillOptions(source = FillOptions.Active, reference = true, tolerance = 35, gap = 4))
        assertEquals(FillOptions(FillOptions.Active, true, 35, 4), CanvasPreferences.fill(context))
        // A layer source reads back as all visible layers, a tolerance past 100 as 100, and a gap
        // the panel never offers as none.
        CanvasPreferences.saveFill(context, FillOptions(source = "layer-id", tolerance = 150, gap = 3))
        assertEquals(FillOptions(FillOptions.Visible, false, 100, 0), CanvasPreferences.fill(context))
    }

    @Test
    fun theCornerReferenceResizesAlongTheLongerDragAndSwitchesModePastItsLimits() {
        assertEquals(112f, CornerReferenceMetrics.resizedSide(100f, 12f, -5f))
        assertEquals(80f, CornerReferenceMetrics.resizedSide(100f, 3f, -20f))
        assertEquals(380f, CornerReferenceMetrics.resizedSide(370f, 40f, 0f))
        assertEquals(8f, CornerReferenceMetrics.resizedSide(20f, 0f, -40f))
        assertEquals(ReferenceDisplayMode.Hidden, CornerReferenceMetrics.transition(9.9f))
        assertNull(CornerReferenceMetrics.transition(10f))
        assertNull(CornerReferenceMetrics.transition(360f))
        assertEquals(ReferenceDisplayMode.Background, CornerReferenceMetrics.transition(360.1f))
        // The warning rises over the 20 above the hide limit and the 60 below the background one.
        assertEquals(0f, CornerReferenceMetrics.warningProgress(200f))
        assertEquals(0.5f, CornerReferenceMetrics.warningProgress(20f))
        assertEquals(1f, CornerReferenceMetrics.warningProgress(8f))
        assertEquals(0.5f, CornerReferenceMetrics.warningProgress(330f))
        assertEquals(1f, CornerReferenceMetrics.warningProgress(380f))
    }
}
