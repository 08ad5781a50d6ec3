/*
 * Opens one of two full-screen readers from the launching intent. For the OPEN_ATLAS action,
 * content URIs from the clip data go to UriAtlasReader inside a dialog. For OPEN_PDF with a
 * content URI as the data, the document is copied into a cache temp file on the IO dispatcher,
 * then handed to TracePDFReader. The temp file is created in onCreate, kept in temporaryPdf, and
 * deleted in onDestroy. Any other intent shows a centered message inside the sheet.
 */
package org.melvovik.drawcomic

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.melvovik.drawcomic.ui.theme.TraceDrawingTheme

/**
 * Standalone host for the tracing readers.
 *
 * PDFs are copied to cache before rendering; image atlases keep the order of
 * the intent's clip data.
 */
class TraceReaderActivity : ComponentActivity() {
    /**
     * Non-null only after createTempFile succeeds for an OPEN_PDF intent, so onDestroy knows which
     * cache file to remove.
     */
    private var temporaryPdf: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val incomingAction = intent.action
        // Non-content schemes are rejected here, so a file or http URI leaves pdfUri null and the
        // PDF path shows the failure text.
        val pdfUri = intent.data
            ?.takeIf { isContentUri(it) }
        // Atlas pages are read only for ACTION_OPEN_ATLAS. Any other action gets an empty list and
        // lands in the sheet branch.
        val atlasPages = if (incomingAction == ACTION_OPEN_ATLAS) atlasPages(intent) else emptyList()
        // Negative extras are clamped, so -3 becomes 0. No upper bound is applied here.
        val initialIndex = intent
            .getIntExtra(EXTRA_INITIAL_PAGE, 0)
            .coerceAtLeast(0)
        val title = intent.getCharSequenceExtra(Intent.EXTRA_TITLE)?.toString()?.take(300)
        // The temp file is created before setContent, so its path stays fixed across
        // recompositions. If creation throws, pdfCopy is null and the failure message is shown
        // instead of the reader.
        val pdfCopy = if (incomingAction == ACTION_OPEN_PDF && pdfUri != null) {
            runCatching { File.createTempFile("reader-", ".pdf", cacheDir) }
                .getOrNull()
                ?.also { temporaryPdf = it }
        } else null

        setContent {
            TraceDrawingTheme {
                // A missing or blank title such as "  " falls back to the resource for the action.
                // Supplied titles were already cut to 300 characters.
                val sheetTitle = title?.takeIf { it.isNotBlank() }
                    ?: stringResource(
                        when (incomingAction) {
                            ACTION_OPEN_PDF -> R.string.document_library_title
                            else -> R.string.trace_library_title
                        },
                    )
                // This branch can only be reached with OPEN_ATLAS, because atlasPages is empty for
                // every other action.
                if (atlasPages.isNotEmpty()) {
                    FullScreenDialog(onDismissRequest = ::finish) {
                        UriAtlasReader(
                            pages = atlasPages,
                            initialPage = initialIndex,
                            title = sheetTitle,
                            onBack = ::finish,
                        )
                    }
                } else {
                    FullScreenSheet(
                        title = sheetTitle,
                        onClose = ::finish,
                    ) {
                        when {
                            incomingAction == ACTION_OPEN_PDF && pdfUri != null &&
                                pdfCopy != null -> {
                                // State is null while the copy runs, then holds either the copied
                                // file or the exception thrown while reading or writing. Keying on
                                // pdfUri restarts the copy if the URI changes.
                                val state by produceState<Result<File>?>(null, pdfUri) {
                                    value = withContext(Dispatchers.IO) {
                                        runCatching {
                                            // A null stream from openInputStream becomes an
                                            // exception that runCatching captures. The bound
                                            // passed to readBounded is 64 * 1024 * 1024 =
                                            // 67,108,864 bytes.
                                            val bytes = requireNotNull(contentResolver.openInputStream(pdfUri))
                                                .use { it.readBounded(64 * 1024 * 1024) }
                                            // createTempFile already made the file, so it is
                                            // opened without CREATE and truncated before the bytes
                                            // are written.
                                            Files.newOutputStream(
                                                pdfCopy.toPath(),
                                                StandardOpenOption.WRITE,
                                                StandardOpenOption.TRUNCATE_EXISTING,
                                            ).use { it.write(bytes) }
                                            pdfCopy
                                        }
                                    }
                                }
                                state?.getOrNull()?.let { copiedPdf ->
                                    TracePDFReader(file = copiedPdf, initialPage = initialIndex)
                                } ?: Box(
                                    modifier = Modifier.fillMaxSize(),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        stringResource(
                                            if (state == null) {
                                                R.string.document_library_loading
                                            } else {
                                                R.string.document_library_pdf_open_failed
                                            },
                                        ),
                                    )
                                }
                            }
                            else -> Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    stringResource(
                                        when (incomingAction) {
                                            // OPEN_PDF reaches this branch when the data is
                                            // missing or not a content URI, or when the temp file
                                            // could not be created.
                                            ACTION_OPEN_PDF -> R.string.document_library_pdf_open_failed
                                            else -> R.string.trace_picker_empty
                                        },
                                    ),
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Removes the cache copy made for a PDF intent. The field is null for atlas intents, so
        // nothing is deleted then.
        temporaryPdf?.delete()
        super.onDestroy()
    }

    /**
     * Keeps clip-data order and skips items whose URI is absent or not content-scheme. An intent
     * without clip data yields an empty list.
     */
    private fun atlasPages(source: Intent): List<Uri> {
        val clip = source.clipData ?: return emptyList()
        return buildList {
            for (index in 0 until clip.itemCount) {
                clip.getItemAt(index).uri
                    ?.takeIf(::isContentUri)
                    ?.let(::add)
            }
        }
    }

    private fun isContentUri(uri: Uri): Boolean = uri.scheme == ContentResolver.SCHEME_CONTENT

    /**
     * Callers set these action and extra keys on the intent that starts this activity.
     */
    companion object {
        const val ACTION_OPEN_PDF = "org.melvovik.drawcomic.action.OPEN_PDF"
        const val ACTION_OPEN_ATLAS = "org.melvovik.drawcomic.action.OPEN_ATLAS"
        const val EXTRA_INITIAL_PAGE = "org.melvovik.drawcomic.extra.INITIAL_PAGE"
    }
}
