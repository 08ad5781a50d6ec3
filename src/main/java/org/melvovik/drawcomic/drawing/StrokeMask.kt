/*
 * An eraser pass as a width and point path; StrokeSnapshot keeps these as eraser masks.
 */
package org.melvovik.drawcomic.drawing

data class StrokeMask(
    val lineWidth: Float,
    val points: List<StrokePoint>,
    val renderingVersion: Int = 0,
)
