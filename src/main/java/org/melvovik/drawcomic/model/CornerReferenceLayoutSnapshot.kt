/*
 * Records an origin point and a single side length as floats.
 */
package org.melvovik.drawcomic.model

data class CornerReferenceLayoutSnapshot(
    val originX: Float,
    val originY: Float,
    val side: Float,
)
