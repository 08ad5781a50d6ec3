package org.melvovik.drawcomic

import android.content.ClipData
import android.content.ContentValues
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Job
import org.melvovik.drawcomic.drawing.ExportFormat
import org.melvovik.drawcomic.drawing.ExportSize
import org.melvovik.drawcomic.drawing.PdfRendering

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
        // The rendered bitmap's ratio wins; before the first preview arrives the drawing's own
        // dimensions set the box shape.
        val aspect = bitmap?.let { it.width.toFloat() / it.height.toFloat() }
            ?: (artwork.drawing.width.toFloat() / artwork.drawing.height.toFloat())
        // Zero height gives an infinite aspect, which clamps to 10; the clamp keeps extreme
        // outputs from collapsing the box to a sliver or overflowing it.
        val safeAspect = aspect.coerceIn(0.1f, 10f)
        // The preview box is at most 220.dp tall and keeps the output's aspect ratio.
        val previewWidth = minOf(maxWidth, 220.dp * safeAspect)
        // Only transparent output gets the checkerboard, so see-through pixels read as
        // transparent, not white.
        val transparentExport = preview?.request?.output?.transparent == true
        // With aspect 0.5 and a wide container, the width is 110.dp and the height is 110.dp / 0.5
        // = 220.dp.
        Box(
            modifier = Modifier
                .size(width = previewWidth, height = previewWidth / safeAspect)
                .clip(RoundedCornerShape(6.dp))
                .then(if (transparentExport) Modifier.checkerboard() else Modifier),
            contentAlignment = Alignment.Center
        ) {
            if (preview != null) {
                // The conversion is keyed on the bitmap, so it reruns only when a new preview
                // bitmap arrives.
                val imageBitmap = remember(preview.bitmap) { preview.bitmap.asImageBitmap() }
                Image(
                    bitmap = imageBitmap,
                    contentDescription = stringResource(R.string.export_preview),
                    modifier = Modifier.fillMaxSize().testTag("export.preview.image"),
                    contentScale = ContentScale.Fit
                )
                // While a new preview renders, the old image stays visible under a thin bar. The
                // spinner appears only when there is nothing to show.
                if (loading) {
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter).testTag("export.preview.pending")
                    )
                }
            } else if (loading) {
                CircularProgressIndicator(modifier = Modifier.testTag("export.preview.pending"))
            }
        }
        if (previewError) {
            Text(
                text = stringResource(R.string.export_preview_error),
                modifier = Modifier.padding(8.dp),
                textAlign = TextAlign.Center
            )
        }
    }
}

internal fun saveArtworkToPhotos(context: android.content.Context, source: File) {
    val displayName = source.name
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            // A pending entry stays hidden from other apps until the bytes are written and the
            // flag is cleared below.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        // insert can return null; this turns that into an IllegalArgumentException.
        val uri = requireNotNull(
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        )
        try {
            requireNotNull(resolver.openOutputStream(uri)).use { output ->
                source.inputStream().use { input -> input.copyTo(output) }
            }
            resolver.update(
                uri,
                ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) },
                null,
                null
            )
        } catch (error: Exception) {
            // Removing the entry keeps a half-written pending image out of the gallery before the
            // error propagates.
            resolver.delete(uri, null, null)
            throw error
        }
    } else {
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        pictures.mkdirs()
        // The timestamp suffix avoids name clashes. copyTo without overwrite throws if the file
        // already exists.
        val destination = File(
            pictures,
            "${source.nameWithoutExtension}-${System.currentTimeMillis()}.png"
        )
        source.copyTo(destination)
        // The scan makes the new file visible to gallery apps.
        MediaScannerConnection.scanFile(
            context,
            arrayOf(destination.absolutePath),
            arrayOf("image/png"),
            null
        )
    }
}

private fun shareArtwork(context: android.content.Context, file: File, mimeType: String) {
    // The authority must match the declared FileProvider, and the file must lie under its
    // configured paths, or this throws.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = mimeType
        putExtra(Intent.EXTRA_STREAM, uri)
        // Setting clipData lets the read grant reach the app chosen through the chooser wrapper.
        clipData = ClipData.newUri(context.contentResolver, file.name, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, context.getString(R.string.output_share)))
}

private fun updateFormat(target: MutableState<ExportFormat>, value: ExportFormat) { target.value = value }

private fun updateRendering(target: MutableState<PdfRendering>, value: PdfRendering) { target.value = value }

private fun updateSize(target: MutableState<ExportSize>, value: ExportSize) { target.value = value }

private fun updateFlag(target: MutableState<Boolean>, value: Boolean) { target.value = value }

private fun updateJob(target: MutableState<Job?>, value: Job?) { target.value = value }

private fun updateFile(target: MutableState<File?>, value: File?) { target.value = value }

private fun updatePreview(target: MutableState<RenderedExportPreview?>, value: RenderedExportPreview?) { target.value = value }

private fun updateRequest(target: MutableState<ExportPreviewRequest?>, value: ExportPreviewRequest?) { target.value = value }
