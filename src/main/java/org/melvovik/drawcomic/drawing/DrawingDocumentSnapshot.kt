/*
 * Holds an immutable drawing document: an ordered persistent list of layers, the id of the active
 * layer, the canvas size and an optional paper size. strokes reads from the active layer and
 * withStrokes replaces its strokes. replaceLayer swaps a layer with the same id, and each change
 * returns a copy.
 */
package org.melvovik.drawcomic.drawing

import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList

data class DrawingDocumentSnapshot(
    val layers: PersistentList<DrawingLayer>,
    val activeLayerId: String,
    val width: Int,
    val height: Int,
    val paper: PaperSize? = null,
) {
    /**
     * Wraps a flat stroke list in a single layer with the id "drawing" and makes that layer
     * active.
     */
    constructor(
        strokes: List<StrokeSnapshot>,
        width: Int = 0,
        height: Int = 0,
    ) : this(
        layers = persistentListOf(DrawingLayer(id = "drawing", strokes = strokes.toPersistentList())),
        activeLayerId = "drawing",
        width = width,
        height = height,
    )

    /**
     * first throws if no layer has activeLayerId.
     */
    val activeLayer: DrawingLayer
        get() = layers.first { it.id == activeLayerId }

    val strokes: List<StrokeSnapshot>
        get() = activeLayer.strokes

    fun withStrokes(strokes: List<StrokeSnapshot>): DrawingDocumentSnapshot {
        val index = layers.indexOfFirst { it.id == activeLayerId }
        return copy(layers = layers.set(index, activeLayer.copy(strokes = strokes)))
    }

    /**
     * Needs an existing layer with the same id, because set fails on the -1 index that
     * indexOfFirst gives when none matches.
     */
    fun replaceLayer(layer: DrawingLayer): DrawingDocumentSnapshot {
        val index = layers.indexOfFirst { it.id == layer.id }
        return copy(layers = layers.set(index, layer))
    }
}
