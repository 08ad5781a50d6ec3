package org.melvovik.drawcomic

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal sealed interface ArtworkImport {
    /** An existing .tracedrawing document, or any unrecognised file, opened by its URI. */
    data class Original(val uri: Uri) : ArtworkImport

    /** A PDF source to import pages from. */
    data class Pdf(
        val source: PdfImportSource,
    ) : ArtworkImport

    /** Image bytes read with a size bound, plus an optional display name. */
    data class Image(
        val bytes: ByteArray,
        val name: String?,
    ) : ArtworkImport

    companion object {
        // Classifies the handoff by file extension and MIME type on the IO dispatcher.
        suspend fun read(
            context: Context,
            handoff: ArtworkHandoff,
        ): ArtworkImport = withContext(Dispatchers.IO) {
            val uri = handoff.uri
            val resolver = context.contentResolver
            // A failed query or empty cursor falls back to the URI's last path segment.
            val displayName = runCatching {
                resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            }.getOrNull() ?: uri.lastPathSegment
            // Drops only the last extension, so "page.final.pdf" becomes "page.final". The result
            // is capped at 128 characters, and a blank name becomes null.
            val fallbackName = displayName?.substringBeforeLast('.')
                ?.take(128)?.takeIf(String::isNotBlank)
            // A name without a dot gives an empty extension.
            val extension = displayName?.substringAfterLast('.', "")?.lowercase(Locale.ROOT)
            val mime = // A literal catch-all type is ignored in favour of the resolver's type.
                handoff.mime?.takeIf { it != "*/*" } ?: resolver.getType(uri).orEmpty()
            // Order matters: a file matching both the document and image checks opens as Original.
            when {
                extension == ArtworkArchive.Extension || mime == ArtworkArchive.MimeType ->
                    Original(uri)
                extension == "pdf" || mime == "application/pdf" ->
                    Pdf(
                        PdfImportSource.read(
                            context = context,
                            uri = uri,
                            title = fallbackName ?: context.getString(R.string.import_pdf_page),
                        ),
                    )
                // The bound is the archive's asset limit, 64 MiB. A null stream throws.
                mime.startsWith("image/") || extension in ImageExtensions -> Image(
                    bytes = requireNotNull(resolver.openInputStream(uri)).use { it.readBounded(ArtworkArchive.MaxAssetBytes) },
                    name = fallbackName,
                )
                else -> Original(uri)
            }
        }

        private val ImageExtensions = setOf(
            "png", "jpg", "jpeg", "webp", "heic", "heif",
            "avif", "bmp", "gif", "tif", "tiff",
        )
    }
}
