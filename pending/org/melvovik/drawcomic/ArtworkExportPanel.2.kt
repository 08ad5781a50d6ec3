/*
 * Shows an export panel that turns a drawing snapshot into an artwork in the chosen format,
 * previews it, and writes prepared bytes to a document the user picks. The artwork and its
 * formatted output are rebuilt only when the snapshot, format or options change. Saving takes two
 * steps: pendingSave holds the bytes and MIME type, then the document-creation launcher returns a
 * URI and a coroutine writes the bytes off the main thread. While exportJob is set, a progress row
 * with a cancel button is shown, and the job clears it when it ends unless a newer save has
 * replaced it.
 */
package org.melvovik.drawcomic

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot

@Composable
internal fun ArtworkExportPanel(
    document: DrawingDocumentSnapshot,
    bitmap: Bitmap,
    initialName: String,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var exportName by remember { mutableStateOf(initialName) }
    var format by remember { mutableStateOf(ArtworkFormat.Webtoon) }
    var options by remember { mutableStateOf(ArtworkOptions()) }
    var previewMode by remember { mutableStateOf(ArtworkPreviewMode.Page) }
    var exportJob by remember { mutableStateOf<Job?>(null) }
    var status by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var exportProgress by remember { mutableStateOf<DrawingExportProgress?>(null) }
    var pendingSave by remember { mutableStateOf<PendingExportSave?>(null) }
    var previewArtwork by remember { mutableStateOf<Artwork?>(null) }

    // Webtoon and Long put every layer's clips on one page. Comic makes one page per panel rect,
    // each holding the clips cut to that rect, so three rects give pages panel-1 to panel-3 titled
    // Map 1 to Map 3. An empty rect list yields no pages.
    val artwork = remember(document, format, options) {
        Artwork(
            title = document.documentName,
            pageWidth = document.canvasWidth,
            pageHeight = document.canvasHeight,
            pages = when (format) {
                ArtworkFormat.Webtoon, ArtworkFormat.Long -> listOf(
                    ComicPage("panel-1", "Main", document.layers.flatMap { it.layer.clips }),
                )
                ArtworkFormat.Comic -> options.comicPanelRects.mapIndexed { index, rect ->
                    ComicPage(
                        "panel-${index + 1}",
                        "Map ${index + 1}",
                        document.layers.flatMap { it.layer.clips.clipForComicPanel(rect) },
                    )
                }
            },
        )
    }
    // Keyed on artwork as well as format and options, so a new snapshot also rebuilds the output
    // passed to the preview.
    val output = remember(format, artwork, options) {
        formatter.buildOutput(format, artwork, options)
    }

    // With no pending save, the MIME type falls back to a generic binary type.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(pendingSave?.mimeType ?: "application/octet-stream")) { uri ->
        val save = pendingSave
        // Cleared before the URI check so these bytes are taken once and a later picker result
        // cannot reuse them.
        pendingSave = null
        // A null URI means the picker was dismissed. The status message is dropped and nothing is
        // written.
        if (uri == null || save == null) {
            status = null
            return@rememberLauncherForActivityResult
        }
        // One write runs at a time: the earlier job is cancelled before the new one is stored.
        exportJob?.cancel()
        exportJob = scope.launch {
            status = context.getString(R.string.export_writing)
            error = null
            // runCatching also catches cancellation, so the failure branch can report a cancelled
            // write as a status rather than letting it propagate.
            runCatching {
                withContext(Dispatchers.IO) {
                    // A null stream becomes an exception carrying the permission-denied text, so
                    // it takes the failure path.
                    val output = context.contentResolver.openOutputStream(uri)
                        ?: error(context.getString(R.string.export_permission_denied))
                    // use closes the stream even when write throws.
                    output.use { it.write(save.bytes) }
                }
            }.onSuccess {
                status = context.getString(R.string.export_saved, save.artwork.title, save.extension)
            }.onFailure {
                // A newer save that cancelled this one owns the status, progress and job from here.
                if (exportJob !== coroutineContext[Job]) return@launch
                // A cancel from the button or the timeout case lands here and shows the cancelled
                // message instead of an error.
                if (it is CancellationException || it is TimeoutCancellationException) {
                    status = context.getString(R.string.export_canceled)
                    error = null
                } else {
                    error = context.exportErrorMessage(it)
                    status = null
                }
            }
            // Reached after success, or after a failure this job still owns. This hides the
            // progress row.
            exportProgress = null
            exportJob = null
        }
    }

        Column(
            modifier = Modifier.fillMaxSize().background(drawingPanelBackground),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {

            DrawingPanelHeader(
                title = stringResource(R.string.export_title),
                onClose = onClose,
            ) {
            }

            // Shown only while a write job is stored.
            if (exportJob != null) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.export_preparing), style = MaterialTheme.typography.bodySmall)
                        // Stays at zero until progress has been reported.
                        LinearProgressIndicator(
                            progress = { exportProgress?.fraction ?: 0f },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    // Cancelling goes through the job's failure branch, which sets the cancelled
                    // status and clears the job.
                    TextButton(
                        onClick = { exportJob?.cancel() },
                    ) {
                        Text(stringResource(R.string.export_cancel))
                    }
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = Color.White,
                ) {
                }
                // Receives both the artwork and its formatted output, so it reflects the current
                // format and options together with the source bitmap.
                ExportPreview(artwork = artwork, output = output, bitmap = bitmap, name = exportName)
            }
    }
}
