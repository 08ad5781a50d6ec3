/*
 * Describes one layer: its id, number, name, visibility, lock, opacity, strokes and optional pdf.
 * Each layer built without an id gets a fresh random UUID. Only a layer that is visible and
 * unlocked is editable.
 */
package org.melvovik.drawcomic.drawing

import kotlinx.collections.immutable.persistentListOf
import java.util.UUID

data class DrawingLayer(
    val id: String = UUID.randomUUID().toString(),
    val number: Int = 1,
    val name: String? = null,
    val visible: Boolean = true,
    val locked: Boolean = false,
    val opacity: Float = 1f,
    val strokes: List<StrokeSnapshot> = persistentListOf(),
    val pdf: PdfLayer? = null,
) {
    val hasContent: Boolean get() = strokes.isNotEmpty() || pdf != null

    val isEditable: Boolean get() = visible && !locked
}
