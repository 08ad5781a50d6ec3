@file:JvmName("BrushStrokeGeometryKt")

package org.melvovik.drawcomic.drawing

import kotlin.math.PI

const val NATURAL_BRUSH_RENDERING_VERSION = 1

const val GRAPHITE_RENDERING_VERSION = 2

const val PRECISION_NATURAL_VERSION = 2

const val PRECISION_GRAPHITE_VERSION = 3

private const val HALF_TURN = PI.toFloat()

/**
 * Orientation is treated modulo a half turn and mixed the short way round. From 3.0 to 0.2, the
 * delta becomes −2.8 + π ≈ 0.34.
 */
internal fun mixOrientation(from: Float, to: Float, amount: Float): Float {

    var delta = (to - from) % HALF_TURN

    if (delta > HALF_TURN / 2f) delta -= HALF_TURN

    else if (delta < -HALF_TURN / 2f) delta += HALF_TURN

    return from + delta * amount

}
