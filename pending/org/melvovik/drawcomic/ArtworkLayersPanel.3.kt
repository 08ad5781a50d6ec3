package org.melvovik.drawcomic

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.text.NumberFormat

// Draws the reference layer row: the thumbnail, its label, the lock indicator, the action buttons
// and, while the reference layer is selected, the opacity slider.
@Composable
private fun ReferenceLayerContent(
    artwork: Artwork,
    onReferenceOpacityChange: (Float) -> Unit,
    onReferenceOpacityFinished: (Artwork, Float) -> Unit,
    onAutoScaleReference: () -> Unit,
    onRepickReference: () -> Unit,
    isDrawing: MutableState<Boolean>,
    selectedLayer: MutableState<String>,
    referenceBitmap: Bitmap,
    percentageFormat: NumberFormat,
    draftReferenceOpacity: MutableState<Float?>,
) {
    // While drawing, the row stays visible but is inert: clicks and buttons are disabled, and the
    // arrow and opacity slider are hidden.
    val collapsed = isDrawing.value
    Column {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 80.dp)
                    .padding(start = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The weight gives this clickable part all width left over, so the lock icon and
            // buttons keep their natural size at the end.
            Row(
                modifier =
                    Modifier
                        .weight(1f)
                        .clickable(enabled = !collapsed, onClick = { onReferenceLayerClick(selectedLayer) })
                        .testTag("layers.reference"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Box(
                    modifier =
                        Modifier
                            .size(60.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .checkerboard(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Fit keeps the reference's aspect ratio inside the 60 dp box, and the
                    // checkerboard shows through transparent areas and the faded opacity.
                    Image(
                        bitmap = referenceBitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        alpha = artwork.referenceOpacity,
                        contentScale = ContentScale.Fit,
                    )
                }
                Column(modifier = Modifier.padding(horizontal = 8.dp)) {
                    Text(
                        text = stringResource(R.string.layer_reference),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // Opacity is a fraction in 0..1, the slider's range, so the formatter must
                        // scale it itself; for example 0.25 should read as 25%.
                        Text(
                            text = percentageFormat.format(artwork.referenceOpacity),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        if (!collapsed) {
                            // The arrow flips with the selection and is dropped while drawing,
                            // when the row cannot be clicked.
                            MenuIndicator(
                                resId =
                                    if (selectedLayer(selectedLayer) == "reference") {
                                        R.drawable.canvas_focus_up
                                    } else {
                                        R.drawable.canvas_focus_down
                                    },
                                modifier = Modifier.padding(start = 3.dp),
                            )
                        }
                    }
                }
            }
            // The lock icon is shown even while drawing.
            DrawingIcon(
                R.drawable.nav_lock,
                stringResource(R.string.reference_locked_hint),
                Modifier.size(18.dp),
            )
            IconButton(
                onClick = onAutoScaleReference,
                modifier = Modifier.testTag("layers.history"),
                enabled = !collapsed,
            ) { HistoryIcon() }
            IconButton(
                onClick = onRepickReference,
                enabled = !collapsed,
            ) { ActionIcon() }
        }
        // The slider shows only when the reference layer is selected and no drawing is in
        // progress.
        if (selectedLayer(selectedLayer) == "reference" && !collapsed) {
            // Drag steps and the end of the drag go through separate helpers that share
            // draftReferenceOpacity, so the finish handler receives whatever the drag left there.
            Slider(
                value = artwork.referenceOpacity,
                onValueChange = {
                    onReferenceOpacityChange(artwork, onReferenceOpacityChange, draftReferenceOpacity, it)
                },
                modifier =
                    Modifier
                        .padding(horizontal = 16.dp)
                        .testTag("layers.reference.opacity"),
                valueRange = 0f..1f,
                onValueChangeFinished = {
                    onReferenceOpacityFinished(draftReferenceOpacity, onReferenceOpacityFinished, artwork)
                },
            )
        }
    }
}
