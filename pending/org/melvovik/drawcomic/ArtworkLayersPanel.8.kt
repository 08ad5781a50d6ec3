package org.melvovik.drawcomic

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.Locale
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot

/**
 * Confirm action for the fill header. It stays disabled while the active layer is not editable.
 */
@Composable
private fun fillPanelHeaderConfirm(
    snapshot: DrawingDocumentSnapshot,
    onFillConfirm: (FillOptions, Int) -> Unit,
    selectedFill: MutableState<FillOptions>,
    selectedAlphaPercent: MutableIntState,
) {
    // The click lambda reads selectedFill and selectedAlphaPercent when tapped, so the callback
    // gets the latest choice rather than the values seen at composition.
    PanelTextAction(
        text = stringResource(R.string.artwork_confirm),
        onClick = { onFillConfirm(selectedFill.value, selectedAlphaPercent.intValue) },
        modifier = Modifier.testTag("fill.confirm"),
        enabled = snapshot.activeLayer.isEditable,
    )
}

// Header with the confirm action, followed by a scrollable white card holding the fill options.
@Composable
private fun fillPanelContent(
    onClose: () -> Unit,
    snapshot: DrawingDocumentSnapshot,
    onFillConfirm: (FillOptions, Int) -> Unit,
    selectedFill: MutableState<FillOptions>,
    selectedAlphaPercent: MutableIntState,
    firstContentState: MutableState<*>,
    secondContentState: MutableState<*>,
    contourPixels: List<ContourPixel>,
    contentFlag: Boolean,
    locale: Locale,
    thirdContentState: MutableState<*>,
    context: Context,
) {
    Column(modifier = Modifier.fillMaxSize().background(drawingPanelBackground)) {
        DrawingPanelHeader(stringResource(R.string.tool_fill), onClose, true) {
            fillPanelHeaderConfirm(snapshot, onFillConfirm, selectedFill, selectedAlphaPercent)
        }
        // Padding comes after verticalScroll, so the 16dp inset scrolls with the card instead of
        // staying fixed around the viewport.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = Color.White,
            ) {
                // Receives the same selectedFill and selectedAlphaPercent states the header's
                // confirm reads, so edits made in the card are what confirm sends.
                fillPanelSurfaceContent(
                    snapshot,
                    firstContentState,
                    selectedAlphaPercent,
                    secondContentState,
                    contourPixels,
                    selectedFill,
                    contentFlag,
                    locale,
                    thirdContentState,
                    context,
                )
            }
        }
    }
}
