package org.melvovik.drawcomic

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.io.deleteRecursively
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.melvovik.drawcomic.drawing.ArtworkOutput
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import org.melvovik.drawcomic.drawing.ExportFormat
import org.melvovik.drawcomic.drawing.ExportSize
import org.melvovik.drawcomic.drawing.PdfRendering

private fun ArtworkExportPanelLambda3(state: MutableState<ExportFormat>): ExportFormat {
    return state.value
}

fun ArtworkExportPanelLambda6Lambda5(): MutableState<PdfRendering> {
    return mutableStateOf(PdfRendering.Texture)
}

private fun ArtworkExportPanelLambda7(state: MutableState<PdfRendering>): PdfRendering {
    return state.value
}

fun ArtworkExportPanelLambda10Lambda9(): MutableState<ExportSize> {
    return mutableStateOf(ExportSize.Standard)
}

private fun ArtworkExportPanelLambda11(state: MutableState<ExportSize>): ExportSize {
    return state.value
}

fun ArtworkExportPanelLambda14Lambda13(): MutableState<Boolean> {
    return mutableStateOf(false)
}

private fun ArtworkExportPanelLambda15(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun ArtworkExportPanelLambda16(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun ArtworkExportPanelLambda18Lambda17(): MutableState<Boolean?> {
    return mutableStateOf(null)
}

private fun ArtworkExportPanelLambda19(state: MutableState<Boolean?>): Boolean? {
    return state.value
}

private fun ArtworkExportPanelLambda22(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun ArtworkExportPanelLambda23(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun ArtworkExportPanelLambda25(state: MutableState<Float>): Float {
    return state.value
}

fun ArtworkExportPanelLambda26(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun ArtworkExportPanelLambda28(state: MutableState<Job?>): Job? {
    return state.value
}

private fun ArtworkExportPanelLambda31(state: MutableState<File?>): File? {
    return state.value
}

private fun ArtworkExportPanelLambda34(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun ArtworkExportPanelLambda35(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Handles the file picker result. The pending file is always cleared first, and its temporary
 * directory is removed whether the copy succeeds, fails or the picker is dismissed.
 */
fun ArtworkExportPanelLambda38Lambda37(scope: CoroutineScope, fileForPicker: MutableState<File?>, context: Context, failure: MutableState<Boolean>, job: MutableState<Job?>, uri: Uri?) {
    val file = ArtworkExportPanelLambda31(fileForPicker)
    // Cleared before copying so deliver's guard no longer blocks a new export while the copy runs.
    ArtworkExportPanelLambda32(fileForPicker, null)
    if (file != null && uri != null) {
        ArtworkExportPanelLambda29(job, scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // If the resolver returns no stream, nothing is copied and no failure is
                    // reported.
                    context.contentResolver.openOutputStream(uri)?.use { output ->
                        file.inputStream().use { input -> input.copyTo(output) }
                    }
                }
            } catch (exception: CancellationException) {
                // Rethrown so a cancelled copy ends the job instead of being reported as a
                // failure.
                throw exception
            } catch (exception: Exception) {
                ArtworkExportPanelLambda35(failure, true)
            } finally {
                // Deletes the whole parent directory, so each exported file must sit in a
                // directory of its own.
                file.getParentFile()?.deleteRecursively()
                ArtworkExportPanelLambda29(job, null)
            }
        })
    } else if (file != null) {
        // The picker was dismissed, so the temporary export is no longer needed.
        file.getParentFile()?.deleteRecursively()
    }
}

private fun deliver(settings: ArtworkOutput, scope: CoroutineScope, job: MutableState<Job?>, fileForPicker: MutableState<File?>, context: Context, pngFilePicker: ManagedActivityResultLauncher<String, Uri?>, pdfFilePicker: ManagedActivityResultLauncher<String, Uri?>, progress: MutableState<Float>, fileName: String, reference: Bitmap, artwork: Artwork, drawing: DrawingDocumentSnapshot, website: String, failure: MutableState<Boolean>, destination: OutputDestination) {
    // Only one export at a time: a running job or a file still waiting for the picker makes this
    // call do nothing.
    if (ArtworkExportPanelLambda28(job) == null && ArtworkExportPanelLambda31(fileForPicker) == null) {
        ArtworkExportPanelLambda29(job, scope.launch {
            // Set inside the IO block as soon as the target exists, so the finally block can still
            // delete it if rendering fails.
            var ref: File? = null
            // Shared files and files waiting for the picker are still in use, so only other exports
            // remove the temporary directory here.
            var keepFiles = false
            try {
                ArtworkExportPanelLambda26(progress, 0f)
                val file = kotlinx.coroutines.withContext(Dispatchers.IO) {
                    deliverTarget(context, fileName, settings).also { ref = it }
                }
                kotlinx.coroutines.withContext(Dispatchers.Default) {
                    renderArtwork(reference, settings, artwork, drawing, file, website, progress)
                }
                when (destination) {
                    OutputDestination.Share -> {
                        shareArtwork(context, file, settings.mimeType)
                        keepFiles = true
                    }

                    OutputDestination.Files -> {
                        // Stored before the picker opens so its result handler can find the file
                        // and delete it afterwards.
                        ArtworkExportPanelLambda32(fileForPicker, file)
                        if (settings.isPng) {
                            pngFilePicker.launch(file.getName())
                        } else {
                            pdfFilePicker.launch(file.getName())
                        }
                        keepFiles = true
                    }

                    OutputDestination.Photos -> {
                        kotlinx.coroutines.withContext(Dispatchers.IO) {
                            savePhotos(context, file)
                        }
                        Toast.makeText(context, R.string.export_photos_saved, Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (exception: CancellationException) {
                // Rethrown so cancelling stops the export without setting the failure flag.
                throw exception
            } catch (exception: Exception) {
                ArtworkExportPanelLambda35(failure, true)
                // Cleared so a failed export cannot leave deliver's guard blocked. If launching a
                // picker throws, keepFiles is still false and the files are deleted.
                ArtworkExportPanelLambda32(fileForPicker, null)
            } finally {
                if (!keepFiles) {
                    ref?.parentFile?.deleteRecursively()
                }
                // Clearing the job in finally allows a new export after success, failure or
                // cancellation.
                ArtworkExportPanelLambda29(job, null)
            }
        })
    }
}

fun ArtworkExportPanelLambda40Lambda39(context: Context, settings: ArtworkOutput, scope: CoroutineScope, job: MutableState<Job?>, fileForPicker: MutableState<File?>, pngFilePicker: ManagedActivityResultLauncher<String, Uri?>, pdfFilePicker: ManagedActivityResultLauncher<String, Uri?>, progress: MutableState<Float>, fileName: String, reference: Bitmap, artwork: Artwork, drawing: DrawingDocumentSnapshot, website: String, failure: MutableState<Boolean>, granted: Boolean) {
    if (granted) {
        deliver(settings, scope, job, fileForPicker, context, pngFilePicker, pdfFilePicker, progress, fileName, reference, artwork, drawing, website, failure, OutputDestination.Photos)
    } else {
        Toast.makeText(context, R.string.save_permission_denied, Toast.LENGTH_SHORT).show()
    }
}

/**
 * One action both starts and cancels an export: while a job exists it is cancelled, and its
 * finally block then clears the job and the files it does not keep.
 */
fun ArtworkExportPanelLambda42Lambda41(function: () -> Unit, state: MutableState<Job?>) {
    if (ArtworkExportPanelLambda28(state) != null) {

        val job = ArtworkExportPanelLambda28(state)
        if (job != null) {
            job.cancel()
        }
    } else {
        function.invoke()
    }
}
