package org.melvovik.drawcomic

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.melvovik.drawcomic.R
import org.melvovik.drawcomic.drawing.ArtworkOutput
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import java.io.File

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
    flattenedBitmap: Bitmap,
    artwork: Artwork,
    snapshot: DrawingDocumentSnapshot,
    documentTitle: String,
    coverRegionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    exportFileLauncher: ManagedActivityResultLauncher<String, android.net.Uri?>,
    exportJobState: MutableState<Job?>,
    exportFileState: MutableState<File?>,
    menuExpandedState: MutableState<Boolean>,
    exportResultState: MutableState<ArtworkExportResult?>,
    exportErrorState: MutableState<ArtworkExportError?>
) {
    // The Box anchors the DropdownMenu to the share button, so the menu opens at the icon rather
    // than at the row's start.
    Box {
        PanelIconButton(
            iconRes = R.drawable.canvas_share,
            contentDescription = stringResource(R.string.export_share),
            onClick = { setMenuExpanded(menuExpandedState, true) },
            modifier = Modifier.testTag("export.share"),
            enabled = exportJob(exportJobState) == null && exportFile(exportFileState) == null
        )
        // Expansion lives in menuExpandedState, so the menu's visibility is held outside this
        // composable and is closed on dismiss or on either item.
        DropdownMenu(
            expanded = isMenuExpanded(menuExpandedState),
            onDismissRequest = { setMenuExpanded(menuExpandedState, false) }
        ) {
            // The menu is closed before delivery so it does not stay open while the export runs.
            // Both items pass the same arguments and differ only in the OutputDestination.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.export_share_sheet)) },
                onClick = {
                    setMenuExpanded(menuExpandedState, false)
                    deliver(output, scope, exportJobState, exportFileState, context, coverRegionLauncher, exportFileLauncher, exportResultState, fileName, flattenedBitmap, artwork, snapshot, documentTitle, exportErrorState, OutputDestination.Share)
                },
                trailingIcon = { Icon(painterResource(R.drawable.canvas_share), contentDescription = null) }
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.export_save_files)) },
                onClick = {
                    setMenuExpanded(menuExpandedState, false)
                    deliver(output, scope, exportJobState, exportFileState, context, coverRegionLauncher, exportFileLauncher, exportResultState, fileName, flattenedBitmap, artwork, snapshot, documentTitle, exportErrorState, OutputDestination.Files)
                },
                trailingIcon = { Icon(painterResource(R.drawable.canvas_save), contentDescription = null) }
            )
        }
    }
    // Saving to photos is offered only for PNG output; other formats can still use the share
    // menu's two destinations.
    if (output.isPng()) {
        PanelIconButton(
            iconRes = R.drawable.canvas_save,
            contentDescription = stringResource(R.string.export_save_photos),
            onClick = {
                // Android 9 needs the legacy storage permission before writing to the photo library.
                if (Build.VERSION.SDK_INT == 28 && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // This tap only asks for the permission and starts no export, so the user must
                    // tap again once it is granted.
                    permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                } else {
                    // Delivery starts at once on every API level other than 28, or on 28 once the
                    // permission is already held.
                    deliver(output, scope, exportJobState, exportFileState, context, coverRegionLauncher, exportFileLauncher, exportResultState, fileName, flattenedBitmap, artwork, snapshot, documentTitle, exportErrorState, OutputDestination.Photos)
                }
            },
            modifier = Modifier.testTag("export.photos"),
            enabled = exportJob(exportJobState) == null && exportFile(exportFileState) == null
        )
    }
}
