package org.melvovik.drawcomic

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
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize

@Composable
fun InspectableImage(
    image: ImageBitmap,
    maximumScale: Float,
    contentDescription: String?,
    modifier: Modifier = Modifier
) {
    // Keyed on maximumScale only, so a new image keeps the same zoom state; the SideEffect passes
    // the new bitmap size after every composition.
    val inspection = remember(maximumScale) { ImageInspection(image, maximumScale) }
    SideEffect { inspection.updateImageSize(IntSize(image.width, image.height)) }

    Box(
        modifier = modifier
            .clipToBounds()
            .onSizeChanged(remember(inspection) { inspection::resize })
            .pointerInput(inspection) {
                awaitEachGesture {
                    // The Initial pass lets this box see touches before its children, and
                    // requireUnconsumed = false still starts the gesture if a child already took
                    // the down.
                    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    var touched = false

                    outer@ while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        val pressedCount = event.changes.count { it.pressed }

                        if (pressedCount >= 2) {
                            touched = true
                            inspection.transform(event, size)
                        }
                        // Once a multi-touch transform started, keep consuming until all pointers are up
                        if (touched) {
                            event.changes.forEach { it.consume() }
                        }
                        // The gesture ends only when every pointer is up; a single-finger touch is
                        // never consumed unless a two-finger transform already began in this
                        // gesture.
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
