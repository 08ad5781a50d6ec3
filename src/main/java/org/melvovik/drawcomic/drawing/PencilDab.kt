/*
 * Holds one sampled pencil point, with its pressure, speed, tilt and distance, and blends two
 * points linearly.
 */
package org.melvovik.drawcomic.drawing

data class PencilDab(
    val x: Float,
    val y: Float,
    val pressure: Float,
    val speed: Float,
    val tilt: Float,
    val distance: Float = 0f,
) {
    /**
     * Each field moves fraction of the way toward other, so halfway between x=2 and x=6 gives 4;
     * distance is not blended and takes its default 0.
     */
    fun mix(other: PencilDab, fraction: Float): PencilDab = PencilDab(
        x = x + (other.x - x) * fraction,
        y = y + (other.y - y) * fraction,
        pressure = pressure + (other.pressure - pressure) * fraction,
        speed = speed + (other.speed - speed) * fraction,
        tilt = tilt + (other.tilt - tilt) * fraction,
    )
}
