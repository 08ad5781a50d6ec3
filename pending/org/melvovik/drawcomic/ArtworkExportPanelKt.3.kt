package org.melvovik.drawcomic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.melvovik.drawcomic.drawing.ExportFormat
import org.melvovik.drawcomic.drawing.ExportSize
import org.melvovik.drawcomic.drawing.PdfRendering

// Callbacks that store the values chosen in the export panel's controls into its state.
private fun onFormatSelected(state: MutableState<ExportFormat>, value: ExportFormat) = setExportFormat(state, value)

private fun onRenderingSelected(state: MutableState<PdfRendering>, value: PdfRendering) = setPdfRendering(state, value)

private fun onSizeSelected(state: MutableState<ExportSize>, value: ExportSize) = setExportSize(state, value)

private fun onFirstFlagChanged(state: MutableState<Boolean>, value: Boolean) = setFirstFlag(state, value)

private fun onSecondFlagChanged(state: MutableState<Boolean>, value: Boolean) = setSecondFlag(state, value)

/**
 * Closing only writes false into the shared flag; the caller decides what that hides.
 */
private fun onCloseClicked(state: MutableState<Boolean>) = setFlag(state, false)

@Composable
private fun CloseButton(state: MutableState<Boolean>) {
    TextButton(onClick = { onCloseClicked(state) }) {
        Text(stringResource(R.string.export_close))
    }
}

@Composable
private fun OutputFormatSelector(format: ExportFormat, enabled: Boolean, onFormat: (ExportFormat) -> Unit) {
    val groupLabel = stringResource(R.string.export_format)
    // The first padding sits outside the background as a bottom gap, and the 3dp padding insets
    // the tabs inside it. selectableGroup with the label lets accessibility services announce the
    // tabs as one group.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 4.dp)
            .background(drawingPanelBackground, RoundedCornerShape(10.dp))
            .padding(3.dp)
            .selectableGroup()
            .semantics { contentDescription = groupLabel }
            .testTag("export.format"),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // One equal-width tab per ExportFormat entry; every entry other than Png gets the PDF
        // label and the "export.format.pdf" test tag.
        ExportFormat.entries.forEach { value ->
            val selected = value == format
            // clip comes before background so the white highlight keeps rounded corners. The
            // padding comes last, so the whole 48dp-minimum box, not only the text, responds to
            // taps.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(color = if (selected) Color.White else Color.Transparent)
                    .selectable(
                        selected = selected,
                        enabled = enabled,
                        role = Role.Tab,
                        onClick = { onFormat(value) },
                    )
                    .testTag(if (value == ExportFormat.Png) "export.format.png" else "export.format.pdf")
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(
                        if (value == ExportFormat.Png) {
                            R.string.export_png
                        } else {
                            R.string.export_pdf_format
                        },
                    ),
                    style = MaterialTheme.typography.labelLarge,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
