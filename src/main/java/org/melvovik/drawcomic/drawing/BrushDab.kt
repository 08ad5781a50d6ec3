/*
 * Holds one sampled brush position with its pressure, speed, tilt, travelled distance and
 * orientation.
 */
package org.melvovik.drawcomic.drawing

data class BrushDab(

    val x: Float,

    val y: Float,

    val pressure: Float,

    val speed: Float,
    val tilt: Float,
    val distance: Float = 0f,
    val orientation: Float = 0f

) {


    /**
     * Blends two dabs linearly, except orientation, which takes the shorter turn. Distance falls
     * back to 0, so callers set it afterwards.
     */
    fun mix(other: BrushDab, t: Float) = BrushDab(
        x = x + (other.x - x) * t,

        y = y + (other.y - y) * t,
        pressure = pressure + (other.pressure - pressure) * t,
        speed = speed + (other.speed - speed) * t,
        tilt = tilt + (other.tilt - tilt) * t,
        orientation = mixOrientation(orientation, other.orientation, t)

    )

}
