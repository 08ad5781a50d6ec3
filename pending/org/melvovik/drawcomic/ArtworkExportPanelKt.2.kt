package org.melvovik.drawcomic

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.io.File
import java.text.NumberFormat
import kotlinx.coroutines.Job
import org.melvovik.drawcomic.drawing.ArtworkExporter
import org.melvovik.drawcomic.drawing.ArtworkOutput
import org.melvovik.drawcomic.drawing.CanvasImageRenderer
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import org.melvovik.drawcomic.drawing.ExportFormat
import org.melvovik.drawcomic.drawing.ExportSize
import org.melvovik.drawcomic.drawing.PdfRendering

/**
 * Displays the export settings from output and writes each user choice back into the matching
 * state holder, leaving output itself untouched.
 */
@Composable
fun ExportOptions(
    output: ArtworkOutput,
    formatState: MutableState<ExportFormat>,
    sizeState: MutableState<ExportSize>,
    backgroundState: MutableState<Boolean>,
    snapshot: DrawingDocumentSnapshot,
    pdfState: MutableState<PdfRendering>,
    bitmap: Bitmap?,
    jobState: MutableState<Job?>,
    fileState: MutableState<File?>,
    referenceState: MutableState<Boolean>
) {
    Column(
        Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        Arrangement.Top,
        Alignment.Start
    ) {
        // Every choice is locked while an export job is running or once a file has been produced;
        // both must be null for edits.
        val enabled = jobState.value == null && fileState.value == null
        OutputFormatSelector(output.format, enabled) { formatState.value = it }
        // PNG output offers size and background choices; any other format offers only the PDF
        // rendering mode.
        if (output.isPng) {
            OutputChoice(
                R.string.export_size,
                output.size,
                listOf(
                    ExportSize.Standard to R.string.export_size_standard,
                    ExportSize.Original to R.string.export_size_original,
                    ExportSize.Ultra to R.string.export_size_ultra
                ),
                enabled,
                "export.size"
            ) { sizeState.value = it }
            HorizontalDivider()
            OutputChoice(
                R.string.export_background,
                output.transparent,
                listOf(
                    false to R.string.export_white,
                    true to R.string.export_transparent
                ),
                enabled,
                "export.background"
            ) { backgroundState.value = it }
            // The notice appears only when Ultra is selected and the longer canvas side exceeds
            // 8192 pixels, whatever the shorter side is.
            if (
                sizeState.value == ExportSize.Ultra &&
                maxOf(snapshot.width, snapshot.height) > 8192
            ) {
                Text(
                    stringResource(R.string.export_keep_original),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        } else {
            OutputChoice(
                R.string.export_pdf_format,
                output.pdfRendering,
                listOf(
                    PdfRendering.Texture to R.string.export_pdf_appearance,
                    PdfRendering.Vector to R.string.export_pdf
                ),
                enabled,
                "export.pdfRendering"
            ) { pdfState.value = it }
        }
        // PNG shows pixel dimensions for the edge the current output resolves to; PDF shows the
        // paper size instead.
        val dimensions = if (output.isPng) {
            val d = CanvasImageRenderer.dimensions(snapshot, output.edge(snapshot))
            stringResource(R.string.canvas_size_pixels, d.first, d.second)
        } else {
            val paper = ArtworkExporter.paper(snapshot)
            // Uses the first configured locale so the decimal separator matches the user's
            // settings, always with exactly one fraction digit.
            val formatter = NumberFormat.getNumberInstance(
                LocalConfiguration.current.locales[0]
            ).apply {
                minimumFractionDigits = 1
                maximumFractionDigits = 1
            }
            // Paper size is in points (1/72 inch); shown in millimetres
            stringResource(
                R.string.export_paper_size, formatter.format(paper.width * 25.4 / 72.0),
                formatter.format(paper.height * 25.4 / 72.0)
            )
        }
        Text(
            dimensions,
            Modifier
                .padding(vertical = 8.dp)
                .testTag("export.dimensions"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // The reference switch is offered only when a reference bitmap exists; otherwise the row
        // and its divider are omitted.
        if (bitmap != null) {
            HorizontalDivider()
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 50.dp),
                Arrangement.Start,
                Alignment.CenterVertically
            ) {
                Text(stringResource(R.string.export_reference), Modifier.weight(1f))
                Switch(
                    output.includeReference, { referenceState.value = it },
                    Modifier.testTag("export.reference"), enabled = enabled
                )
            }
        }
    }
}
