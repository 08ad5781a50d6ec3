package org.melvovik.drawcomic

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import java.io.File
import org.melvovik.drawcomic.drawing.ArtworkOutput
import org.melvovik.drawcomic.drawing.ExportFormat
import org.melvovik.drawcomic.model.ReferenceDisplayMode

// Builds the export panel's state, the file-creation and permission launchers, and the export dialog.
@Composable
fun ArtworkExportPanel(artwork: Artwork, bitmap: Bitmap?, website: String?, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val drawing = artwork.drawing
    // The reference image is only exported when it is shown as the background.
    val reference = if (artwork.referenceMode == ReferenceDisplayMode.Background) bitmap else null
    // These options use rememberSaveable, so they survive activity recreation; the export
    // progress, result and error state below only use remember and start again from their initial
    // values.
    val selectedFormat = rememberSaveable { mutableStateOf(ExportFormat.Png) }
    val pdfRendering = rememberSaveable { mutableStateOf(PdfRendering.Vector) }
    val exportSize = rememberSaveable { mutableStateOf(ExportSize.Original) }
    val transparentPng = rememberSaveable { mutableStateOf(false) }
    // Null counts as included, because the output only checks that this is not false.
    val includeReference = rememberSaveable { mutableStateOf<Boolean?>(true) }
    val output = ArtworkOutput(
        format = selectedFormat.value,
        size = exportSize.value,
        transparentPng = transparentPng.value,
        includeReference = reference != null && includeReference.value != false,
        pdfRendering = pdfRendering.value,
    )
    val exporting = remember { mutableStateOf(false) }
    val exportProgress = remember { mutableStateOf(0f) }
    val exportedFile = remember { mutableStateOf<File?>(null) }
    val exportError = remember { mutableStateOf<String?>(null) }
    val showMessageDialog = remember { mutableStateOf(false) }
    // Without a stored name, a numbered name is built from the string resource; the cleaned name
    // is then cut to 100 characters, so "a/b" becomes "a_b".
    val name = artwork.info.name ?: stringResource(R.string.artwork_name_format, artwork.info.number)
    // Characters that are not allowed in file names become underscores.
    val safeName = name
        .map { if (it == '\u0000' || it == '/' || it == '\\') '_' else it }
        .joinToString("")
        .take(100)

    // One callback serves both the PNG and the PDF launchers, because both end by writing the
    // export into the created document.
    val onDocumentCreated: (Uri?) -> Unit = remember(scope, context) {
        { uri -> saveExportToDocument(scope, exportError, context, showMessageDialog, exportedFile, uri) }
    }
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("image/png"),
        onDocumentCreated,
    )
    val savePdfLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf"),
        onDocumentCreated,
    )
    // Keyed on every value the callback passes on, so the permission result exports with the
    // options chosen at that moment rather than those from an earlier composition.
    val onPermissionResult: (Boolean) -> Unit = remember(
        output, scope, context, safeName, reference, artwork, drawing, website, saveLauncher, savePdfLauncher,
    ) {
        { granted ->
            exportAfterPermission(
                context, output, scope, exportedFile, exportError, saveLauncher, savePdfLauncher,
                exportProgress, safeName, reference, artwork, drawing, website, showMessageDialog, granted,
            )
        }
    }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        onPermissionResult,
    )
    val closePanel: () -> Unit = remember(onClose) { { closeExportPanel(onClose, exportedFile) } }

    FullScreenDialog(closePanel) {
        ArtworkExportContent(
            closePanel, output, context, permissionLauncher, scope, safeName, reference, artwork, drawing,
            website, saveLauncher, savePdfLauncher, exportedFile, exportError, exporting, exportProgress,
            showMessageDialog, selectedFormat, exportSize, transparentPng, pdfRendering, includeReference,
        )
    }
    // Shown over the export dialog whenever a callback sets the flag; dismissing it goes through
    // dismissMessageDialog.
    if (showMessageDialog.value) {
        AlertDialog(
            onDismissRequest = remember { { dismissMessageDialog(showMessageDialog) } },
            confirmButton = { MessageDialogConfirmButton(showMessageDialog) },
            title = { ExportMessageTitle() },
            text = { ExportMessageText() },
        )
    }
}
