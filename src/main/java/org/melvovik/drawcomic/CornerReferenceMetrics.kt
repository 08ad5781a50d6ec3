/*
 * Turns a drag on a corner reference into a new side length, a warning level and a possible change
 * of display mode.
 */
package org.melvovik.drawcomic

import org.melvovik.drawcomic.model.ReferenceDisplayMode
import kotlin.math.abs

object CornerReferenceMetrics {
    /**
     * The drag axis with the larger magnitude wins, and a tie goes to dx. For example, side 100
     * with dx 5 and dy -12 gives 88.
     */
    fun resizedSide(side: Float, dx: Float, dy: Float): Float {
        val delta = if (abs(dx) >= abs(dy)) {
            dx
        } else {
            dy
        }
        return clampedSide(side + delta)
    }

    fun clampedSide(side: Float): Float =
        side.coerceIn(MIN_SIDE, MAX_SIDE)

    // Rises from 0 to 1 as the side nears either transition threshold.
    fun warningProgress(side: Float): Float =
        if (side < DISMISS_THRESHOLD + HOLD_ZONE) {
            (((DISMISS_THRESHOLD + HOLD_ZONE) - side) / HOLD_ZONE).coerceIn(0f, 1f)
        } else {
            ((side - 300f) / 60f).coerceIn(0f, 1f)
        }

    /**
     * Sides from 10 to 360 inclusive keep the current mode and return null.
     */
    fun transition(side: Float): ReferenceDisplayMode? = when {
        side < DISMISS_THRESHOLD -> ReferenceDisplayMode.Hidden
        side > BACKGROUND_THRESHOLD -> ReferenceDisplayMode.Background
        else -> null
    }

    private const val MIN_SIDE = 8f
    private const val MAX_SIDE = 380f
    private const val DISMISS_THRESHOLD = 10f
    private const val BACKGROUND_THRESHOLD = 360f
    private const val HOLD_ZONE = 20f
}
