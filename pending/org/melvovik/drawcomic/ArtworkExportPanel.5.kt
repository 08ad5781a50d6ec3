package org.melvovik.drawcomic

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.melvovik.drawcomic.drawing.ArtworkOutput
import org.melvovik.drawcomic.drawing.ExportSize
import org.melvovik.drawcomic.drawing.PdfRendering

@Composable
private fun <T> OutputChoiceIcon(shown: T, selected: T) {
    if (shown == selected) {
        DrawingIcon(R.drawable.nav_check)
    }
}

private fun <T> ((T) -> Unit).outputChoiceClick(
    selected: T,
    menuExpanded: MutableState<Boolean>
) {
    // The choice is applied before the menu closes.
    invoke(selected)
    menuExpanded.value = false
}

@Composable
private fun ExportPreview(
    artwork: Artwork,
    settings: ArtworkOutput,
    reference: Bitmap?,
    website: String?
) {
    val context = LocalContext.current
    val cache = context.cacheDir
    // Previews always render at Standard size. Transparency applies only to PNG, and PNG previews
    // always use Texture rendering.
    val previewOutput = settings.copy(
        exportSize = ExportSize.Standard,
        transparent = settings.isPng && settings.transparent,
        pdfRendering = if (settings.isPng) PdfRendering.Texture else settings.pdfRendering
    )
    val includedReference = if (settings.includeReference) {
        reference
    } else {
        null
    }
    val previewRequest = ExportPreviewRequest(
        previewOutput,
        includedReference,
        if (settings.isPng) website else null
    )
    var rendered by remember(artwork) { mutableStateOf<RenderedExportPreview?>(null) }
    var failedRequest by remember(artwork) { mutableStateOf<ExportPreviewRequest?>(null) }
    // Renders off the main thread; a failed request is kept so it is not shown as still rendering.
    LaunchedEffect(artwork, previewRequest) {
        // Clearing the failure first lets a repeated request show as rendering again.
        failedRequest = null
        // A request that already has a rendered preview is not drawn again; rendered is keyed on
        // artwork, so a new artwork always renders.
        if (rendered?.request != previewRequest) {
            try {
                val bitmap = withContext(Dispatchers.Default) {
                    exportPreviewBitmap(cache, previewRequest, artwork)
                }
                rendered = RenderedExportPreview(previewRequest, bitmap)
            } catch (error: CancellationException) {
                // Cancellation must propagate: a changed request restarts this effect, and the
                // abandoned render must not be recorded as a failure.
                throw error
            } catch (error: Exception) {
                failedRequest = previewRequest
            }
        }
    }
    val failed = failedRequest == previewRequest
    // While a new request renders, the previous preview stays visible, since preview still holds
    // the older result.
    val rendering = !failed &&
            rendered?.request != previewRequest
    // A failure hides any older preview rather than showing it as current.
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
            ExportPreviewContent(
                preview,
                artwork,
                failed,
                rendering
            )
        }
    }
}
