/*
 * Shows a PDF downloaded from a URL in a full-screen sheet, and renders single pages to bitmaps.
 * RemotePDFReader loads the file off the main thread. It shows a loading or failure message until
 * a file exists, then passes the file to TracePDFReader with the page number saved in shared
 * preferences. openPdf opens a renderer, runs one callback, and closes it afterwards;
 * renderPdfPage uses it to draw one page.
 */
package org.melvovik.drawcomic

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.Result
import kotlin.math.roundToInt

@Composable
fun RemotePDFReader(
    title: String,
    url: String,
    onClose: () -> Unit,
    onUseAsTrace: (Bitmap) -> Unit,
) {
    val context = LocalContext.current
    val preferences = remember(context) { context.getSharedPreferences("pdf.reader", Context.MODE_PRIVATE) }
    val remote by
        produceState<Result<File>?>(null, url) {
            value =
                withContext(Dispatchers.IO) {
                    loadRemotePdf(url, context)
                }
        }
    FullScreenSheet(title, onClose, true) {
        val file = remote?.getOrNull()
        if (file != null) {
            // The last viewed page is stored per URL.
            val index = preferences.getInt(url, 0)
            // Keyed on preferences and url so the reader gets the same callback across
            // recompositions; apply saves each page change without blocking.
            val onPageChanged = remember(preferences, url) { { page: Int -> preferences.edit().putInt(url, page).apply() } }
            TracePDFReader(file, initialPageIndex = index, onPageChanged = onPageChanged, onUseAsTrace = onUseAsTrace)
        } else {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(stringResource(if (remote == null) R.string.document_library_loading else R.string.document_library_pdf_open_failed))
            }
        }
    }
}

private fun <T> openPdf(
    file: File,
    render: (PdfRenderer) -> T,
): T {
    val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    // The renderer owns the descriptor once built; close it here only if construction fails.
    val renderer =
        try {
            PdfRenderer(descriptor)
        } catch (e: Throwable) {
            descriptor.close()
            throw e
        }
    // use closes the renderer, and with it the descriptor, even when render throws.
    return renderer.use(render)
}

fun renderPdfPage(
    file: File,
    index: Int,
): Bitmap =
    openPdf(file) { renderer ->
        renderer.openPage(index).use { page ->
            val scale = 2048f / maxOf(page.width, page.height)
            // The longer side is scaled to 2048 pixels: a 612 by 792 page gives scale 2048/792 ≈
            // 2.586, so the bitmap is 1583 by 2048. Each side is at least 1.
            Bitmap
                .createBitmap(
                    (page.width * scale).roundToInt().coerceAtLeast(1),
                    (page.height * scale).roundToInt().coerceAtLeast(1),
                    Bitmap.Config.ARGB_8888,
                ).apply {
                    // The bitmap is filled white before the page is drawn, so areas the page
                    // leaves blank come out white.
                    eraseColor(Color.WHITE)
                    page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                }
        }
    }
