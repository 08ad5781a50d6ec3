/*
 * Shows a square reference image over the canvas that can be dragged, pinch-inspected and resized
 * from a corner handle. The current layout lives in a mutable state that each gesture rewrites
 * step by step; when a gesture ends with a release after real movement, the layout is clamped and
 * passed to onCommit, and otherwise it goes back to where it started. The stored layout, or a
 * default position, seeds that state and is written back whenever no gesture is active. Sides are
 * kept in pixels and turned into dp only when CornerReferenceMetrics is asked.
 */
package org.melvovik.drawcomic

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.melvovik.drawcomic.model.CornerReferenceLayoutSnapshot
import org.melvovik.drawcomic.model.ReferenceDisplayMode
import kotlin.math.max
import kotlin.math.roundToInt

@Composable
fun InteractiveReference(
    image: ImageBitmap,
    storedLayout: CornerReferenceLayoutSnapshot?,
    canvasSize: IntSize,
    isPad: Boolean,
    safeLeft: Float,
    safeTop: Float,
    safeRight: Float,
    safeBottom: Float,
    onTap: () -> Unit = {},
    onCommit: (CornerReferenceLayoutSnapshot, ReferenceDisplayMode?) -> Unit
) {
    val density = LocalDensity.current.density
    // Keyed on the image, so a new image starts a fresh inspection state.
    val inspection = remember(image) { ImageInspection(image, 4f) }
    // Pixels: on a density-2 phone this is 130 × 2 = 260 px.
    val defaultSide = (if (isPad) 150f else 130f) * density
    // Keeps the reference inside the canvas, away from the safe insets by a small margin.
    fun clamp(snapshot: CornerReferenceLayoutSnapshot): CornerReferenceLayoutSnapshot {
        // The metric works in dp, so the side is divided by density and multiplied back.
        val side = CornerReferenceMetrics.clampedSide(snapshot.side / density) * density
        val margin = 8 * density
        val minX = safeLeft + margin
        val minY = safeTop + margin
        // The max keeps maxX at or above minX, so coerceIn never gets an empty range. At density
        // 2, margin is 16 and side is 260; a 300 px canvas with no insets gives maxX 24, while a
        // 200 px canvas gives -76, which becomes 16 and pins the origin at the left margin.
        val maxX = max(minX, canvasSize.width - safeRight - side - margin)
        val maxY = max(minY, canvasSize.height - safeBottom - side - margin)
        return snapshot.copy(
            originX = snapshot.originX.coerceIn(minX, maxX),
            originY = snapshot.originY.coerceIn(minY, maxY),
            side = side
        )
    }
    val initialLayout =
        storedLayout ?: CornerReferenceLayoutSnapshot(
            originX = safeLeft + 14 * density,
            originY = safeTop + 56 * density,
            side = defaultSide
        )
    // Recomputed on every recomposition, so a change in canvas size or insets fits the initial
    // layout again.
    val clampedInitial = clamp(initialLayout)
    val liveLayout = remember { mutableStateOf(clampedInitial) }
    val interacting = remember { mutableStateOf(false) }
    val currentCommit = rememberUpdatedState(onCommit)
    val currentTap = rememberUpdatedState(onTap)
    // Restarts when the clamped initial layout changes or a gesture ends. At the end of a gesture
    // it overwrites liveLayout with clampedInitial, so a committed layout stays only if the caller
    // passes it back as storedLayout.
    LaunchedEffect(clampedInitial, interacting.value) {
        if (!interacting.value) liveLayout.value = clampedInitial
    }
    // Drives the border width, from 1 dp up to 4 dp, and the red tint of the border and the handle
    // icon.
    val warning = CornerReferenceMetrics.warningProgress(liveLayout.value.side / density)
    val borderColor = lerp(Color.Gray.copy(alpha = .4f), Color.Red, warning)
    val handleSize = CanvasControlSide.value * density
    // Together with half the handle size, this places the handle's centre a few pixels inside the
    // bottom-right corner on each axis.
    val handleContentOutset = 5f * density
    // Drag moves (or resizes) the reference; a multi-touch gesture on the image is passed to the inspection instead.
    @Composable
    fun gesture(resizing: Boolean): Modifier {
        // Pointer positions are converted to root coordinates through this, because local
        // positions shift as the element moves under the finger.
        val origin = remember { mutableStateOf<LayoutCoordinates?>(null) }
        return Modifier
            .onGloballyPositioned { origin.value = it }
            .pointerInput(inspection, canvasSize, density, safeLeft, safeTop, safeRight, safeBottom) {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    down.consume()
                    // Every delta is measured from this start layout and start point, not added up
                    // event by event.
                    val start = liveLayout.value
                    val startRoot = origin.value?.localToRoot(down.position) ?: down.position
                    interacting.value = true
                    var moved = false
                    var multiTouch = false
                    var released = false
                    try {
                        while (true) {
                            val event = awaitPointerEvent()
                            val pressed = event.changes.filter { it.pressed }
                            // A release counts only if a pointer actually went up; a cancelled
                            // gesture leaves it false, and the layout reverts.
                            if (pressed.isEmpty()) { released = event.changes.any { it.changedToUp() }; break }
                            // Once two fingers touch the image, any drag so far is undone and
                            // multiTouch stays set, so lifting back to one finger does not start a
                            // drag again.
                            if (pressed.size >= 2 && !resizing) {
                                if (moved) { liveLayout.value = start; moved = false }
                                inspection.transform(event, size)
                                multiTouch = true
                            } else if (!multiTouch && pressed.size == 1) {
                                val current = origin.value?.localToRoot(pressed.first().position) ?: pressed.first().position
                                val delta = current - startRoot
                                // Movement must pass touch slop once; after that, every event
                                // updates the layout.
                                if (moved || delta.getDistance() > viewConfiguration.touchSlop) {
                                    val next = if (resizing) {
                                        start.copy(side = CornerReferenceMetrics.resizedSide(start.side / density, delta.x / density, delta.y / density) * density)
                                    } else start.copy(originX = start.originX + delta.x, originY = start.originY + delta.y)
                                    liveLayout.value = clamp(next)
                                    moved = true
                                }
                            }
                            // Consuming everything keeps these events from reaching handlers
                            // behind the reference.
                            event.changes.forEach { it.consume() }
                        }
                    } finally {
                        // The finally block also runs when the gesture coroutine is cancelled;
                        // released is then false, so the layout reverts.
                        interacting.value = false
                        if (released && moved) {
                            // Only a resize can produce a display-mode transition; when one is
                            // reported, the side is reset to the default before committing.
                            val transition = if (resizing) CornerReferenceMetrics.transition(liveLayout.value.side / density) else null
                            val base = if (transition != null) liveLayout.value.copy(side = defaultSide) else liveLayout.value
                            val committed = clamp(base)
                            liveLayout.value = committed
                            currentCommit.value(committed, transition)
                        } else {
                            liveLayout.value = start
                            // A tap fires only for an unmoved, single-finger release on the image,
                            // never on the handle.
                            if (released && !resizing && !multiTouch) currentTap.value()
                        }
                    }
                }
            }
    }
    Box(Modifier.fillMaxSize()) {
        Box(
            Modifier
                .offset { IntOffset(liveLayout.value.originX.roundToInt(), liveLayout.value.originY.roundToInt()) }
                .wrapContentSize(align = Alignment.TopStart, unbounded = true)
                .requiredSize(Dp(liveLayout.value.side / density))
                .testTag("reference.image")
                .semantics {
                    // Gives accessibility services a click action that mirrors the tap.
                    onClick { onTap(); true }
                }
                .then(gesture(false))
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White)
                .border(1.dp + 3.dp * warning, borderColor, RoundedCornerShape(14.dp))
                .onSizeChanged(inspection::resize)
        ) {
            InspectionImageContent(image, inspection, stringResource(R.string.artwork_reference_image))
        }
        Box(
            Modifier
                .offset {
                    IntOffset(
                        (liveLayout.value.originX + liveLayout.value.side - handleSize / 2 - handleContentOutset).roundToInt(),
                        (liveLayout.value.originY + liveLayout.value.side - handleSize / 2 - handleContentOutset).roundToInt()
                    )
                }
                .size(CanvasControlSide)
                .then(gesture(true)),
            contentAlignment = Alignment.Center
        ) {
            DrawingIcon(
                R.drawable.canvas_reference_resize,
                stringResource(R.string.reference_resize),
                Modifier.size(24.dp),
                lerp(Color.DarkGray, Color.Red, warning)
            )
        }
    }
}
