/*
 * Shows a full-screen export panel for an artwork, lets the user pick PNG or PDF options, renders
 * a live preview, and writes the chosen output to a temporary file that is shared, saved through a
 * document picker, or copied into the photo library. The option states live in ArtworkExportPanel
 * and are combined into one ArtworkOutput on each recomposition, and that value flows to the
 * options list, the preview and deliver. deliver runs one export coroutine at a time, tracked in a
 * shared job state, while a shared file state holds a finished export that is waiting for the
 * document picker. While either state is set the controls are disabled, until saveExportToDocument
 * or the coroutine's finally block clears them. A shared failure flag opens the error dialog.
 */
package org.melvovik.drawcomic

import android.Manifest
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.text.NumberFormat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.melvovik.drawcomic.drawing.ArtworkExporter
import org.melvovik.drawcomic.drawing.ArtworkOutput
import org.melvovik.drawcomic.drawing.CanvasImageRenderer
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import org.melvovik.drawcomic.drawing.ExportFormat
import org.melvovik.drawcomic.drawing.ExportSize
import org.melvovik.drawcomic.drawing.PdfRendering
import org.melvovik.drawcomic.model.ReferenceDisplayMode

// Builds the export panel's state, the file-creation and permission launchers, and the export dialog.
@Composable
fun ArtworkExportPanel(artwork: Artwork, bitmap: Bitmap?, website: String?, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val drawing = artwork.drawing
    // The reference image is only exported when it is shown as the background.
    val reference = if (artwork.referenceMode == ReferenceDisplayMode.Background) bitmap else null
    // These option states survive configuration changes through rememberSaveable. The format
    // starts as PNG, and the other defaults come from the state factory functions further down.
    val selectedFormat = rememberSaveable { mutableStateOf(ExportFormat.Png) }
    val pdfRendering = rememberSaveable { pdfRenderingState() }
    val exportSize = rememberSaveable { exportSizeState() }
    val transparentPng = rememberSaveable { transparentPngState() }
    val includeReference = rememberSaveable { includeReferenceState() }
    // Rebuilt on every recomposition from the current option states. includeReference stays null
    // until the user flips the switch, and null counts as on, so a background reference is
    // exported by default. Without a reference bitmap the flag is always false, whatever the
    // switch state holds.
    val output = ArtworkOutput(
        format = selectedFormat.value,
        size = exportSize.value,
        transparent = transparentPng.value,
        includeReference = reference != null && includeReference.value != false,
        pdfRendering = pdfRendering.value,
    )
    // Transient state that is not saved: whether the share menu is open, the progress shown by the
    // indicator, the running export or copy job, the file waiting for the document picker, and the
    // failure dialog flag.
    val menuExpanded = remember { mutableStateOf(false) }
    val exportProgress = remember { mutableStateOf(0f) }
    val exportJob = remember { mutableStateOf<Job?>(null) }
    val exportedFile = remember { mutableStateOf<File?>(null) }
    val showMessageDialog = remember { mutableStateOf(false) }
    // An unnamed artwork falls back to a formatted name built from its number. The cleaned name is
    // then cut to its first 100 characters, so a 130-character title keeps only its first 100.
    val name = artwork.info.name ?: stringResource(R.string.artwork_name_format, artwork.info.number)
    // Characters that are not allowed in file names become underscores.
    val safeName = name
        .map { if (it == '\u0000' || it == '/' || it == '\\') '_' else it }
        .joinToString("")
        .take(100)

    // One remembered callback serves both document launchers. Each picker returns only a Uri, so
    // the file to copy is read from exportedFile when the result arrives.
    val onDocumentCreated: (Uri?) -> Unit = remember(scope, context) {
        { uri -> saveExportToDocument(scope, exportedFile, context, showMessageDialog, exportJob, uri) }
    }
    // The launcher's MIME type decides which document type the picker creates. deliver uses the
    // PDF launcher for any output that is not PNG and passes the file name as the suggested title.
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("image/png"),
        onDocumentCreated,
    )
    val savePdfLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf"),
        onDocumentCreated,
    )
    // Keyed on every value it captures, so a permission result that arrives later exports with the
    // options from the latest recomposition and not the ones captured when the callback was first
    // built.
    val onPermissionResult: (Boolean) -> Unit = remember(
        output, scope, context, safeName, reference, artwork, drawing, website, saveLauncher, savePdfLauncher,
    ) {
        { granted ->
            exportAfterPermission(
                context, output, scope, exportJob, exportedFile, saveLauncher, savePdfLauncher,
                exportProgress, safeName, reference, artwork, drawing, website, showMessageDialog, granted,
            )
        }
    }
    // Only the photo-save button launches this request, and only on API 28 when the storage
    // permission is missing.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        onPermissionResult,
    )
    // Closing goes through closeExportPanel. A running export is therefore cancelled first, and
    // the panel stays open until the next close request.
    val closePanel: () -> Unit = remember(onClose) { { closeExportPanel(onClose, exportJob) } }

    FullScreenDialog(closePanel) {
        ArtworkExportContent(
            closePanel, output, context, permissionLauncher, scope, safeName, reference, artwork, drawing,
            website, saveLauncher, savePdfLauncher, exportJob, exportedFile, menuExpanded, exportProgress,
            showMessageDialog, selectedFormat, exportSize, transparentPng, pdfRendering, includeReference,
        )
    }
    // Shown over the export dialog whenever a callback sets the flag; dismissing it goes through
    // onCloseClicked.
    if (showMessageDialog.value) {
        // Only the failure paths in deliver and saveExportToDocument set this flag to true, which
        // is why the title and text always describe a failed export.
        AlertDialog(
            onDismissRequest = remember { { onCloseClicked(showMessageDialog) } },
            confirmButton = { CloseButton(showMessageDialog) },
            title = { ExportMessageTitle() },
            text = { ExportMessageText() },
        )
    }
}

// The panel's content: the header with its close button and actions, the progress row of a
// running export, then the options and the preview.
@Composable
private fun ArtworkExportContent(
    onClose: () -> Unit,
    output: ArtworkOutput,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    fileName: String,
    reference: Bitmap?,
    artwork: Artwork,
    drawing: DrawingDocumentSnapshot,
    website: String?,
    pngFilePicker: ManagedActivityResultLauncher<String, Uri?>,
    pdfFilePicker: ManagedActivityResultLauncher<String, Uri?>,
    job: MutableState<Job?>,
    fileForPicker: MutableState<File?>,
    menuExpanded: MutableState<Boolean>,
    progress: MutableState<Float>,
    failure: MutableState<Boolean>,
    formatState: MutableState<ExportFormat>,
    sizeState: MutableState<ExportSize>,
    backgroundState: MutableState<Boolean>,
    pdfState: MutableState<PdfRendering>,
    referenceState: MutableState<Boolean?>,
) {
    Column(Modifier.fillMaxSize()) {
        // The header actions receive every piece of shared export state, because their buttons
        // both start exports and are disabled by them.
        DrawingPanelHeader(title = stringResource(R.string.export_title), onClose = onClose) {
            ExportHeaderActions(
                output, context, permissionLauncher, scope, fileName, reference, artwork, drawing, website,
                pngFilePicker, pdfFilePicker, job, fileForPicker, menuExpanded, progress, failure,
            )
        }
        // The row is present only while a job is stored. saveExportToDocument stores its copy job
        // in the same state, so the row also shows while a picked document is being written.
        if (exportJob(job) != null) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.export_preparing), style = MaterialTheme.typography.bodySmall)
                    // Passing progress as a lambda lets the indicator read the value when it draws
                    // instead of capturing a fixed number.
                    LinearProgressIndicator(progress = { progress.value }, modifier = Modifier.fillMaxWidth())
                }
                // Cancelling ends the coroutine with a CancellationException. Its finally block
                // still clears the job, which removes this row, and deletes temporary files that
                // are not being kept.
                TextButton(onClick = { exportJob(job)?.cancel() }) {
                    Text(stringResource(R.string.export_cancel))
                }
            }
        }
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The options card gets the job and file states only to disable its controls while an
            // export is busy or waiting for the picker.
            Surface(shape = RoundedCornerShape(16.dp), color = Color.White) {
                ExportOptions(
                    output, formatState, sizeState, backgroundState, drawing, pdfState, reference, job, fileForPicker,
                    referenceState,
                )
            }
            // The preview receives the same output value, so it re-renders when options that
            // affect it change.
            ExportPreview(artwork, output, reference, website)
        }
    }
}

/**
 * The dialog's title and message are fixed failure strings; the dialog has no other content.
 */
@Composable
private fun ExportMessageTitle() {
    Text(stringResource(R.string.export_failed_title))
}

@Composable
private fun ExportMessageText() {
    Text(stringResource(R.string.export_failed_message))
}

// Header actions of the artwork export panel: the share icon button with its dropdown menu
// (share sheet or save to files) and, for PNG output, the save-to-photos icon button.
// Both buttons are disabled while an export job is running or an exported file is pending.
@Composable
private fun RowScope.ExportHeaderActions(
    output: ArtworkOutput,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    fileName: String,
    reference: Bitmap?,
    artwork: Artwork,
    snapshot: DrawingDocumentSnapshot,
    website: String?,
    pngFilePicker: ManagedActivityResultLauncher<String, Uri?>,
    pdfFilePicker: ManagedActivityResultLauncher<String, Uri?>,
    exportJobState: MutableState<Job?>,
    exportFileState: MutableState<File?>,
    menuExpandedState: MutableState<Boolean>,
    progressState: MutableState<Float>,
    failureState: MutableState<Boolean>
) {
    // The Box anchors the dropdown menu to the share button so the menu opens beside it.
    Box {
        PanelIconButton(
            icon = R.drawable.canvas_share,
            description = stringResource(R.string.export_share),
            onClick = { setMenuExpanded(menuExpandedState, true) },
            modifier = Modifier.testTag("export.share"),
            enabled = exportJob(exportJobState) == null && exportFile(exportFileState) == null
        )
        DropdownMenu(
            expanded = isMenuExpanded(menuExpandedState),
            onDismissRequest = { setMenuExpanded(menuExpandedState, false) }
        ) {
            // Each item closes the menu before calling deliver, so the menu is gone while the
            // export runs. deliver does nothing if another export is running or a file is waiting
            // for the picker.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.export_share_sheet)) },
                onClick = {
                    setMenuExpanded(menuExpandedState, false)
                    deliver(output, scope, exportJobState, exportFileState, context, pngFilePicker, pdfFilePicker, progressState, fileName, reference, artwork, snapshot, website, failureState, OutputDestination.Share)
                },
                trailingIcon = { Icon(painterResource(R.drawable.canvas_share), contentDescription = null) }
            )
            // For the Files destination, deliver writes the export and opens the PNG or PDF
            // document picker. The copy into the picked document happens later, in
            // saveExportToDocument.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.export_save_files)) },
                onClick = {
                    setMenuExpanded(menuExpandedState, false)
                    deliver(output, scope, exportJobState, exportFileState, context, pngFilePicker, pdfFilePicker, progressState, fileName, reference, artwork, snapshot, website, failureState, OutputDestination.Files)
                },
                trailingIcon = { Icon(painterResource(R.drawable.canvas_save), contentDescription = null) }
            )
        }
    }
    // Saving to photos is offered only for PNG output, matching the image/png MIME type that
    // saveArtworkToPhotos writes.
    if (output.isPng) {
        PanelIconButton(
            icon = R.drawable.canvas_save,
            description = stringResource(R.string.export_save_photos),
            onClick = {
                // Android 9 needs the legacy storage permission before writing to the photo library.
                if (Build.VERSION.SDK_INT == 28 && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // This tap only asks for the permission; its result starts the export once it
                    // is granted.
                    permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                } else {
                    // On other API levels, or when the permission is already granted, the photo
                    // export starts straight away.
                    deliver(output, scope, exportJobState, exportFileState, context, pngFilePicker, pdfFilePicker, progressState, fileName, reference, artwork, snapshot, website, failureState, OutputDestination.Photos)
                }
            },
            modifier = Modifier.testTag("export.photos"),
            enabled = exportJob(exportJobState) == null && exportFile(exportFileState) == null
        )
    }
}

/**
 * Lists the format selector, the options for the chosen format, the resulting dimensions and, when
 * a reference bitmap exists, the reference switch. Every control writes straight into the state it
 * was given and is disabled while jobState or fileState is set.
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
    referenceState: MutableState<Boolean?>
) {
    Column(
        Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        Arrangement.Top,
        Alignment.Start
    ) {
        val enabled = jobState.value == null && fileState.value == null
        OutputFormatSelector(output.format, enabled) { formatState.value = it }
        // PNG output shows the size and background choices. Any other format shows only the PDF
        // rendering choice.
        if (output.isPng) {
            // The selected size must be one of the listed values, because OutputChoice looks up
            // its label among these choices.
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
            // false maps to a white background and true to a transparent one, the same meaning as
            // ArtworkOutput.transparent.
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
            // The hint appears when Ultra is chosen and the drawing's longer side is above 8192. A
            // 9000 by 4000 drawing shows it; an 8192 by 8192 drawing does not.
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
        // PNG output shows the pixel dimensions the renderer derives from the output's edge for
        // this snapshot. PDF output shows the page size from ArtworkExporter.paper, converted to
        // millimetres.
        val dimensions = if (output.isPng) {
            val d = CanvasImageRenderer.dimensions(snapshot, output.edge(snapshot))
            stringResource(R.string.canvas_size_pixels, d.first, d.second)
        } else {
            val paper = ArtworkExporter.paper(snapshot)
            // Uses the first configured locale, so the decimal separator follows the user's
            // settings. With exactly one decimal place, a 595 by 842 point page becomes 209.9 by
            // 297.0 mm, because 595 × 25.4 / 72 ≈ 209.90; a German locale would show 209,9.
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
        // The switch shows the combined value from output and not the raw state, so with the
        // default null state it appears on.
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

// A labelled dropdown that lets the user pick one of several choices.
@Composable
private fun <T> OutputChoice(
    label: Int,
    selected: T,
    choices: List<Pair<T, Int>>,
    enabled: Boolean,
    tag: String,
    onChoice: (T) -> Unit
) {
    // The open flag is local to each OutputChoice and is not saved, so the menu closes on
    // configuration changes.
    var expanded by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = stringResource(label), modifier = Modifier.weight(1f))
        Box {
            TextButton(
                onClick = { expanded = true },
                modifier = Modifier.testTag(tag),
                enabled = enabled
            ) {
                // The button shows the label paired with the selected value. first throws
                // NoSuchElementException when selected is not among the choices, so callers must
                // pass a listed value.
                MenuLabel(stringResource(choices.first { it.first == selected }.second), R.drawable.canvas_focus_down)
            }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // Picking an item reports it through onChoice and then closes the menu. The check
                // icon marks only the item equal to the current selection.
                choices.forEach { (item, label) ->
                    DropdownMenuItem(
                        text = { Text(stringResource(label)) },
                        onClick = {
                            onChoice(item)
                            expanded = false
                        },
                        trailingIcon = {
                            if (item == selected) {
                                Icon(Icons.Filled.Check, contentDescription = null)
                            }
                        }
                    )
                }
            }
        }
    }
}

// Callbacks that store the values chosen in the export panel's controls into its state.
private fun onFormatSelected(state: MutableState<ExportFormat>, value: ExportFormat) = updateFormat(state, value)

private fun onRenderingSelected(state: MutableState<PdfRendering>, value: PdfRendering) = updateRendering(state, value)

private fun onSizeSelected(state: MutableState<ExportSize>, value: ExportSize) = updateSize(state, value)

private fun onFirstFlagChanged(state: MutableState<Boolean>, value: Boolean) = updateFlag(state, value)

private fun onSecondFlagChanged(state: MutableState<Boolean>, value: Boolean) = updateFlag(state, value)

/**
 * Clearing the flag hides the failure dialog; both the dialog's dismiss request and its close
 * button call this.
 */
private fun onCloseClicked(state: MutableState<Boolean>) = updateFlag(state, false)

@Composable
private fun CloseButton(state: MutableState<Boolean>) {
    TextButton(onClick = { onCloseClicked(state) }) {
        Text(stringResource(R.string.export_close))
    }
}

/**
 * Draws one equal-width segment for each ExportFormat entry and gives the selected one a white
 * background. selectableGroup, Role.Tab and the group content description present the row to
 * accessibility services as a labelled set of tabs. Every entry other than Png gets the PDF label
 * and test tag.
 */
@Composable
private fun OutputFormatSelector(format: ExportFormat, enabled: Boolean, onFormat: (ExportFormat) -> Unit) {
    val groupLabel = stringResource(R.string.export_format)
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
        ExportFormat.entries.forEach { value ->
            val selected = value == format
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

/**
 * Draws the check icon only for the choice that equals the selected value; other choices draw
 * nothing.
 */
@Composable
private fun <T> OutputChoiceIcon(shown: T, selected: T) {
    if (shown == selected) {
        DrawingIcon(R.drawable.nav_check)
    }
}

/**
 * Reports the chosen value to the receiver callback first, then closes the given menu.
 */
private fun <T> ((T) -> Unit).outputChoiceClick(
    selected: T,
    menuExpanded: MutableState<Boolean>
) {
    invoke(selected)
    menuExpanded.value = false
}

/**
 * Renders a reduced version of the export in the background and shows it with pending and error
 * states. The render request, not the full settings, decides when a new render is needed.
 */
@Composable
private fun ExportPreview(
    artwork: Artwork,
    settings: ArtworkOutput,
    reference: Bitmap?,
    website: String?
) {
    val context = LocalContext.current
    val cache = context.cacheDir
    // The preview always renders at Standard size, keeps transparency only for PNG and uses
    // Texture rendering for PNG. Switching sizes therefore leaves the request unchanged and starts
    // no new render.
    val previewOutput = settings.copy(
        size = ExportSize.Standard,
        transparent = settings.isPng && settings.transparent,
        pdfRendering = if (settings.isPng) PdfRendering.Texture else settings.pdfRendering
    )
    val includedReference = if (settings.includeReference) {
        reference
    } else {
        null
    }
    // The request also keys the effect below. The website is passed only for PNG output; for PDF
    // it is null.
    val previewRequest = ExportPreviewRequest(
        previewOutput,
        includedReference,
        if (settings.isPng) website else null
    )
    // Both values are remembered per artwork, so a different artwork starts with no preview and no
    // recorded failure.
    var rendered by remember(artwork) { mutableStateOf<RenderedExportPreview?>(null) }
    var failedRequest by remember(artwork) { mutableStateOf<ExportPreviewRequest?>(null) }
    // Renders off the main thread; a failed request is kept so it is not shown as still rendering.
    LaunchedEffect(artwork, previewRequest) {
        // Clearing the failure on every run means a request that failed earlier is tried again
        // when it becomes the key once more.
        failedRequest = null
        // A request equal to the one already rendered is skipped, so a restart of the effect does
        // not render the same preview twice.
        if (rendered?.request != previewRequest) {
            try {
                // If the request changes during the render, the effect is cancelled and restarted,
                // and the stale result is never stored.
                val bitmap = withContext(Dispatchers.Default) {
                    exportPreviewBitmap(cache, previewRequest, artwork)
                }
                rendered = RenderedExportPreview(previewRequest, bitmap)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failedRequest = previewRequest
            }
        }
    }
    val failed = failedRequest == previewRequest
    // While a new request renders, rendered still holds the previous bitmap. The old preview
    // therefore stays visible with a progress bar over it.
    val rendering = !failed &&
            rendered?.request != previewRequest
    // When the current request failed, the old bitmap is hidden and only the error text is shown.
    val preview = if (failed) null else rendered

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            stringResource(R.string.export_preview),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(horizontal = 12.dp)
        )
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = Color.White
        ) {
            ExportPreviewBody(
                preview,
                artwork,
                failed,
                rendering
            )
        }
    }
}

/**
 * Sizes a box to the preview's aspect ratio, then shows the bitmap, a progress indicator or the
 * error text inside it.
 */
@Composable
private fun ExportPreviewBody(
    preview: RenderedExportPreview?,
    artwork: Artwork,
    previewError: Boolean,
    loading: Boolean
) {
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth().heightIn(min = 96.dp).padding(8.dp),
        contentAlignment = Alignment.Center
    ) {
        val bitmap = preview?.bitmap
        // Before the first render finishes, the aspect ratio comes from the drawing's own width
        // and height.
        val aspect = bitmap?.let { it.width.toFloat() / it.height.toFloat() }
            ?: (artwork.drawing.width.toFloat() / artwork.drawing.height.toFloat())
        // Clamped to the range 0.1 to 10 so extreme shapes still get a usable box. A 2000 by 100
        // drawing, with aspect 20, is laid out as if it were 10.
        val safeAspect = aspect.coerceIn(0.1f, 10f)
        // The preview box is at most 220.dp tall and keeps the output's aspect ratio.
        val previewWidth = minOf(maxWidth, 220.dp * safeAspect)
        // The checkerboard is drawn only when the displayed preview was rendered as transparent,
        // so the pattern shows through its clear areas.
        val transparentExport = preview?.request?.output?.transparent == true
        // With aspect 2 and 360.dp of width available, the box is min(360, 440) = 360.dp wide and
        // 180.dp tall. With 500.dp available it is 440.dp wide and 220.dp tall.
        Box(
            modifier = Modifier
                .size(width = previewWidth, height = previewWidth / safeAspect)
                .clip(RoundedCornerShape(6.dp))
                .then(if (transparentExport) Modifier.checkerboard() else Modifier),
            contentAlignment = Alignment.Center
        ) {
            if (preview != null) {
                // The ImageBitmap wrapper is remembered per bitmap, so it is not rebuilt on every
                // recomposition.
                val imageBitmap = remember(preview.bitmap) { preview.bitmap.asImageBitmap() }
                Image(
                    bitmap = imageBitmap,
                    contentDescription = stringResource(R.string.export_preview),
                    modifier = Modifier.fillMaxSize().testTag("export.preview.image"),
                    contentScale = ContentScale.Fit
                )
                // Both pending indicators carry the same test tag, "export.preview.pending".
                if (loading) {
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter).testTag("export.preview.pending")
                    )
                }
            } else if (loading) {
                CircularProgressIndicator(modifier = Modifier.testTag("export.preview.pending"))
            }
        }
        // The error text sits under the box, which stays empty because the body receives no
        // preview when the request failed.
        if (previewError) {
            Text(
                text = stringResource(R.string.export_preview_error),
                modifier = Modifier.padding(8.dp),
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Copies a finished PNG into the shared Pictures collection. On Android 10 and newer it inserts a
 * MediaStore row marked pending, streams the file into it and then clears the mark; if any step
 * throws, it deletes the row and rethrows. On older releases it copies into the public Pictures
 * directory and asks the media scanner to index the copy. If insert or openOutputStream returns
 * null, requireNotNull throws IllegalArgumentException.
 */
internal fun saveArtworkToPhotos(context: Context, source: File) {
    val displayName = source.name
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            // IS_PENDING set to 1 keeps the entry hidden from other apps until the copy is
            // complete.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val uri = requireNotNull(
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        )
        try {
            requireNotNull(resolver.openOutputStream(uri)).use { output ->
                source.inputStream().use { input -> input.copyTo(output) }
            }
            // Setting IS_PENDING back to 0 publishes the finished image.
            resolver.update(
                uri,
                ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) },
                null,
                null
            )
        } catch (error: Exception) {
            // Removes the incomplete entry so no empty image is left in the collection.
            resolver.delete(uri, null, null)
            throw error
        }
    } else {
        // Writing here needs external storage access, which the header requests on API 28 before
        // starting a photo export.
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        pictures.mkdirs()
        // A millisecond suffix keeps the names apart: "cat.png" saved at time 1000 becomes
        // "cat-1000.png". copyTo throws if the destination already exists, because overwrite
        // defaults to false.
        val destination = File(
            pictures,
            "${source.nameWithoutExtension}-${System.currentTimeMillis()}.png"
        )
        source.copyTo(destination)
        // Indexing the new file makes it visible to gallery apps. With a null callback, no
        // completion is reported back.
        MediaScannerConnection.scanFile(
            context,
            arrayOf(destination.absolutePath),
            arrayOf("image/png"),
            null
        )
    }
}

/**
 * Shares the file through a FileProvider content URI. The authority "<package>.fileprovider" must
 * match a provider the app declares, with paths that cover the file's directory. The URI is also
 * put into the intent's ClipData so that the read grant reaches the app picked in the chooser.
 */
private fun shareArtwork(context: Context, file: File, mimeType: String) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = mimeType
        putExtra(Intent.EXTRA_STREAM, uri)
        clipData = ClipData.newUri(context.contentResolver, file.name, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, context.getString(R.string.output_share)))
}

/**
 * Each setter writes one state value; Compose then recomposes whatever reads that state.
 */
private fun updateFormat(target: MutableState<ExportFormat>, value: ExportFormat) { target.value = value }

private fun updateRendering(target: MutableState<PdfRendering>, value: PdfRendering) { target.value = value }

private fun updateSize(target: MutableState<ExportSize>, value: ExportSize) { target.value = value }

private fun updateFlag(target: MutableState<Boolean>, value: Boolean) { target.value = value }

private fun updateJob(target: MutableState<Job?>, value: Job?) { target.value = value }

private fun updateFile(target: MutableState<File?>, value: File?) { target.value = value }

private fun updatePreview(target: MutableState<RenderedExportPreview?>, value: RenderedExportPreview?) { target.value = value }

private fun updateRequest(target: MutableState<ExportPreviewRequest?>, value: ExportPreviewRequest?) { target.value = value }

private fun exportFormat(state: MutableState<ExportFormat>): ExportFormat {
    return state.value
}

/**
 * PDF rendering defaults to Texture.
 */
fun pdfRenderingState(): MutableState<PdfRendering> {
    return mutableStateOf(PdfRendering.Texture)
}

private fun pdfRendering(state: MutableState<PdfRendering>): PdfRendering {
    return state.value
}

/**
 * The PNG size defaults to Standard.
 */
fun exportSizeState(): MutableState<ExportSize> {
    return mutableStateOf(ExportSize.Standard)
}

private fun exportSize(state: MutableState<ExportSize>): ExportSize {
    return state.value
}

/**
 * false means a white background, so PNG exports are opaque by default.
 */
fun transparentPngState(): MutableState<Boolean> {
    return mutableStateOf(false)
}

private fun transparentPng(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setTransparentPng(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * null means the user has not touched the switch yet; ArtworkExportPanel treats it the same as
 * true.
 */
fun includeReferenceState(): MutableState<Boolean?> {
    return mutableStateOf(null)
}

private fun includeReference(state: MutableState<Boolean?>): Boolean? {
    return state.value
}

private fun isMenuExpanded(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setMenuExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun exportProgress(state: MutableState<Float>): Float {
    return state.value
}

/**
 * deliver calls this with 0 at the start of each export so the bar does not begin at the previous
 * export's value.
 */
fun setExportProgress(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun exportJob(state: MutableState<Job?>): Job? {
    return state.value
}

private fun exportFile(state: MutableState<File?>): File? {
    return state.value
}

private fun exportFailed(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Setting this to true shows the failure dialog in ArtworkExportPanel.
 */
fun setExportFailed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Finishes a Files export when the document picker returns. It takes the pending file and clears
 * that state at once, so the panel no longer waits on it. Given a Uri, it copies the file on the
 * IO dispatcher inside a job stored in the job state. Without a Uri it only deletes the staging
 * directory. Copy errors other than cancellation set the failure flag.
 */
fun saveExportToDocument(scope: CoroutineScope, fileForPicker: MutableState<File?>, context: Context, failure: MutableState<Boolean>, job: MutableState<Job?>, uri: Uri?) {
    val file = exportFile(fileForPicker)
    updateFile(fileForPicker, null)
    if (file != null && uri != null) {
        updateJob(job, scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // use closes both streams even when the copy throws.
                    context.contentResolver.openOutputStream(uri)?.use { output ->
                        file.inputStream().use { input -> input.copyTo(output) }
                    }
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                setExportFailed(failure, true)
            } finally {
                // The staging directory is removed whether the copy succeeded, failed or was
                // cancelled, and clearing the job re-enables the controls.
                file.parentFile?.deleteRecursively()
                updateJob(job, null)
            }
        })
    } else if (file != null) {
        // The picker was dismissed, so the temporary export is no longer needed.
        file.parentFile?.deleteRecursively()
    }
}

/**
 * Runs one export to a destination. It returns at once when a job is running or a file is waiting
 * for the picker. Otherwise it launches a coroutine that stages a target file on IO, writes the
 * export on Default with progress, and then shares the file, hands it to the document picker, or
 * saves it to photos. The finally block deletes the staging directory unless the file is still
 * needed, and always clears the job.
 */
private fun deliver(settings: ArtworkOutput, scope: CoroutineScope, job: MutableState<Job?>, fileForPicker: MutableState<File?>, context: Context, pngFilePicker: ManagedActivityResultLauncher<String, Uri?>, pdfFilePicker: ManagedActivityResultLauncher<String, Uri?>, progress: MutableState<Float>, fileName: String, reference: Bitmap?, artwork: Artwork, drawing: DrawingDocumentSnapshot, website: String?, failure: MutableState<Boolean>, destination: OutputDestination) {
    if (exportJob(job) == null && exportFile(fileForPicker) == null) {
        updateJob(job, scope.launch {
            var staged: File? = null
            // Shared files and files waiting for the picker are still in use, so only other exports
            // remove the temporary directory here.
            var keepFiles = false
            try {
                setExportProgress(progress, 0f)
                val file = withContext(Dispatchers.IO) {
                    // staged is assigned inside also, so the finally block can still remove the
                    // staging directory if writeExport throws afterwards.
                    stageTarget(context, fileName, settings).also { staged = it }
                }
                withContext(Dispatchers.Default) {
                    writeExport(reference, settings, artwork, drawing, file, website, progress)
                }
                when (destination) {
                    OutputDestination.Share -> {
                        // The file is kept because the receiving app reads it through the granted
                        // URI after this call returns.
                        shareArtwork(context, file, settings.mimeType)
                        keepFiles = true
                    }

                    OutputDestination.Files -> {
                        // The file is stored before the picker launches so that
                        // saveExportToDocument can find it. Until then it stays set and keeps the
                        // export buttons disabled.
                        updateFile(fileForPicker, file)
                        if (settings.isPng) {
                            pngFilePicker.launch(file.name)
                        } else {
                            pdfFilePicker.launch(file.name)
                        }
                        keepFiles = true
                    }

                    OutputDestination.Photos -> {
                        withContext(Dispatchers.IO) {
                            // Once the photo copy is made, the staged file is not kept, so the
                            // finally block deletes it.
                            saveExport(context, file)
                        }
                        Toast.makeText(context, R.string.export_photos_saved, Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // Any error other than cancellation opens the failure dialog. Clearing the pending
                // file matters if launching the picker throws after the file was stored, because
                // the finally block then deletes that file.
                setExportFailed(failure, true)
                updateFile(fileForPicker, null)
            } finally {
                // keepFiles is true only after a successful share or picker launch. Cancelled and
                // failed exports therefore lose their staged files.
                if (!keepFiles) {
                    staged?.parentFile?.deleteRecursively()
                }
                updateJob(job, null)
            }
        })
    }
}

/**
 * Handles the permission result. A grant starts a photo export with the settings captured by the
 * callback; a denial only shows a toast.
 */
fun exportAfterPermission(context: Context, settings: ArtworkOutput, scope: CoroutineScope, job: MutableState<Job?>, fileForPicker: MutableState<File?>, pngFilePicker: ManagedActivityResultLauncher<String, Uri?>, pdfFilePicker: ManagedActivityResultLauncher<String, Uri?>, progress: MutableState<Float>, fileName: String, reference: Bitmap?, artwork: Artwork, drawing: DrawingDocumentSnapshot, website: String?, failure: MutableState<Boolean>, granted: Boolean) {
    if (granted) {
        deliver(settings, scope, job, fileForPicker, context, pngFilePicker, pdfFilePicker, progress, fileName, reference, artwork, drawing, website, failure, OutputDestination.Photos)
    } else {
        Toast.makeText(context, R.string.save_permission_denied, Toast.LENGTH_SHORT).show()
    }
}

/**
 * A close request cancels a running export instead of closing. Once the job's finally block clears
 * the state, the next close request calls onClose.
 */
fun closeExportPanel(onClose: () -> Unit, state: MutableState<Job?>) {
    val job = exportJob(state)
    if (job != null) {
        job.cancel()
    } else {
        onClose()
    }
}
