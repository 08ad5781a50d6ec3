/*
 * Adds pinch-zoom and pan to an image fitted inside a viewport. ImageInspection holds scale and
 * offset as Compose state and re-clamps the offset whenever the gesture, viewport or image size
 * changes, so the zoomed image cannot be dragged past its edges. InspectableImage feeds it
 * multi-touch events and its measured size, and InspectionImageContent reads that state to scale
 * and translate the image.
 */
package org.melvovik.drawcomic

import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.unit.IntSize
import kotlin.math.min
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged

class ImageInspection(image: ImageBitmap, private val maximumScale: Float) {
    private var imageSize = IntSize(image.width, image.height)
    private var viewportSize = IntSize.Zero
    /**
     * Scale runs from 1, the fitted size, up to maximumScale; offset is in pixels from the
     * viewport center.
     */
    private val scaleState = mutableFloatStateOf(1f)
    var scale: Float
        get() = scaleState.floatValue
        private set(value) { scaleState.floatValue = value }
    var offset by mutableStateOf(Offset.Zero)
        private set

    fun transform(event: PointerEvent, viewport: IntSize) {
        // Both the previous and the current event need two pressed pointers, so a finger landing
        // or lifting causes no jump.
        if (event.changes.count { it.pressed && it.previousPressed } < 2) return
        val centroid = event.calculateCentroid(useCurrent = false)
        val pan = event.calculatePan()
        val zoom = event.calculateZoom()
        // Comparisons with NaN are false, so these checks also reject NaN; a zero or negative zoom
        // is dropped.
        if (centroid.x.let { it < Float.POSITIVE_INFINITY && it > Float.NEGATIVE_INFINITY } &&
            pan.x.let { it < Float.POSITIVE_INFINITY && it > Float.NEGATIVE_INFINITY } &&
            zoom < Float.POSITIVE_INFINITY && zoom > Float.NEGATIVE_INFINITY && zoom > 0f
        ) {
            val nextScale = (scale * zoom).coerceIn(1f, maximumScale)
            // ratio is the factor actually applied after clamping: at scale 3 with zoom 2 and
            // maximumScale 4, nextScale is 4 and ratio is 4/3.
            val ratio = nextScale / scale
            val center = Offset(viewport.width / 2f, viewport.height / 2f)
            val focus = centroid - center
            // scale is set before clamp because clamp uses it to size the allowed offset range.
            scale = nextScale
            // Zoom around the gesture centroid, then apply the pan.
            offset = clamp((offset - focus) * ratio + focus + pan, viewport)
        }
    }

    fun resize(viewport: IntSize) {
        viewportSize = viewport
        offset = clamp(offset, viewport)
    }

    fun updateImageSize(size: IntSize) {
        if (imageSize == size) return
        imageSize = size
        // Before any resize the stored viewport is zero, so the offset clamps to zero.
        offset = clamp(offset, viewportSize)
    }

    // Keeps the scaled, fitted image covering the viewport where it is larger than it.
    private fun clamp(value: Offset, viewport: IntSize): Offset {
        // baseScale is the ContentScale.Fit factor, and the limits are half the scaled image's
        // overflow. For a 1000x500 image in a 500x500 viewport, baseScale is 0.5; at scale 2, maxX
        // is (1000 - 500) / 2 = 250 and maxY is 0.
        val baseScale = min(
            viewport.width.toFloat() / imageSize.width,
            viewport.height.toFloat() / imageSize.height
        )
        val maxX = ((imageSize.width * baseScale * scale - viewport.width) / 2f).coerceAtLeast(0f)
        val maxY = ((imageSize.height * baseScale * scale - viewport.height) / 2f).coerceAtLeast(0f)
        return Offset(value.x.coerceIn(-maxX, maxX), value.y.coerceIn(-maxY, maxY))
    }
}

@Composable
fun InspectableImage(
    image: ImageBitmap,
    maximumScale: Float,
    contentDescription: String?,
    modifier: Modifier = Modifier
) {
    // Keyed only on maximumScale, so a new image keeps the current zoom, and the SideEffect passes
    // its size after each successful composition.
    val inspection = remember(maximumScale) { ImageInspection(image, maximumScale) }
    SideEffect { inspection.updateImageSize(IntSize(image.width, image.height)) }

    Box(
        modifier = modifier
            .clipToBounds()
            .onSizeChanged(remember(inspection) { inspection::resize })
            .pointerInput(inspection) {
                awaitEachGesture {
                    // The Initial pass sees events before child content, and requireUnconsumed =
                    // false lets a gesture begin even if the down was already consumed.
                    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    var touched = false

                    outer@ while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        val pressedCount = event.changes.count { it.pressed }

                        // Single-finger input never sets touched, so it is left unconsumed for
                        // child content.
                        if (pressedCount >= 2) {
                            touched = true
                            inspection.transform(event, size)
                        }
                        // Once a multi-touch transform started, keep consuming until all pointers are up
                        if (touched) {
                            event.changes.forEach { it.consume() }
                        }
                        // Once no pointer is pressed, the loop ends and awaitEachGesture waits for
                        // the next gesture.
                        if (pressedCount == 0) {
                            break@outer
                        }
                    }
                }
            }
    ) {
        InspectionImageContent(image, inspection, contentDescription)
    }
}

@Composable
fun InspectionImageContent(
    image: ImageBitmap,
    inspection: ImageInspection,
    description: String?
) {
    Image(
        bitmap = image,
        contentDescription = description,
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                scaleX = inspection.scale
                scaleY = inspection.scale
                translationX = inspection.offset.x
                translationY = inspection.offset.y
            },
        contentScale = ContentScale.Fit,
    )
}
