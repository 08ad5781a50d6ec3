/*
 * One sampled input position; unset readings default to full pressure 1 and zero time,
 * orientation, tilt and contact size.
 */
package org.melvovik.drawcomic.drawing

data class StrokePoint(
    val x: Float,
    val y: Float,
    val pressure: Float = 1f,
    val eventTimeMillis: Long = 0L,
    val orientation: Float = 0f,
    val tilt: Float = 0f,
    val contactSize: Float = 0f,
)
