package org.melvovik.drawcomic

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.math.abs

/**
 * Tracks a single-pointer drag of the floating palette on the `Initial` pass,
 * measuring movement in root coordinates.
 *
 * A drag that starts over [colorsBounds] and moves mostly horizontally is left
 * alone, and a second pressed pointer stops tracking. Once the touch slop is
 * passed, [livePosition] follows the pointer (clamped to the given bounds); on
 * release the up event is consumed and the last position is reported through
 * [currentMove]. [livePosition] is reset to null on every exit.
 */
suspend fun AwaitPointerEventScope.floatingPaletteDrag(
    currentLocation: State<Offset>,
    coordinates: MutableState<LayoutCoordinates?>,
    colorsBounds: MutableState<Rect?>,
    livePosition: MutableState<Offset?>,
    currentMove: State<(Offset) -> Unit>,
    minX: Float, maxX: Float, minY: Float, maxY: Float,
) {
    try {
        // The Initial pass sees presses before children do, even ones a child already consumed.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        // Snapshot of the palette position at press; moves are added to this, not to the live
        // value.
        val startPoint = currentLocation.value
        val downRoot = coordinates.value?.localToRoot(down.position) ?: down.position
        val onColors = colorsBounds.value?.contains(downRoot) == true
        var moved = false
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // Stops once the original pointer is no longer in the event.
            val c = event.changes.firstOrNull { it.id == down.id } ?: break
            if (event.changes.count { it.pressed } > 1) break // multi-touch: stop tracking
            if (!c.pressed) {
                if (moved) {
                    c.consume() // the drag owns this release
                    livePosition.value?.let { currentMove.value(it) }
                }
                break
            }
            val rootPos = coordinates.value?.localToRoot(c.position) ?: c.position
            val total = rootPos - downRoot
            if (!moved) {
                // Below touch slop nothing is consumed, so taps still reach children.
                if (total.getDistance() < viewConfiguration.touchSlop) continue
                // Mostly horizontal motion over the colors is not a palette drag.
                if (onColors && abs(total.x) >= abs(total.y)) break
                moved = true
                c.consume()
                // Start (100, 200) moved by (30, -40) targets (130, 160) before clamping.
                livePosition.value = clamp(minX, maxX, minY, maxY, startPoint + total)
            } else {
                c.consume()
                livePosition.value = clamp(minX, maxX, minY, maxY, startPoint + total)
            }
        }
    } finally {
        // Also runs on cancellation, so no stale drag position is left behind.
        livePosition.value = null
    }
}

/** Limits [offset] to minX..maxX and minY..maxY. */
private fun clamp(minX: Float, maxX: Float, minY: Float, maxY: Float, offset: Offset) =
    Offset(offset.x.coerceIn(minX, maxX), offset.y.coerceIn(minY, maxY))
