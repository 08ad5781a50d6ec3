/*
 * Copies a PDF from a content URI into a temporary cache file, then turns single pages of it into
 * previews or new artworks. read is the factory: it copies the bytes, counts the pages and hands
 * the file to the instance, which owns it until close deletes it. So preview and artwork calls
 * must come before close. artwork cuts the chosen page into its own document, derives locked PDF
 * layers from it and adds one blank drawing layer as the active one.
 */
package org.melvovik.drawcomic

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.tom_roush.pdfbox.multipdf.Splitter
import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.io.Closeable
import java.io.File
import java.util.UUID
import kotlinx.collections.immutable.toPersistentList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import org.melvovik.drawcomic.drawing.DrawingLayer
import org.melvovik.drawcomic.drawing.PdfLayer
import org.melvovik.drawcomic.drawing.PdfLayerRole

class PdfImportSource private constructor(
    val title: String,
    internal val file: File,
    val pages: Int,
) : Closeable {
    suspend fun preview(index: Int): Bitmap = withContext(Dispatchers.IO) {
        // Opens the file afresh on every call, so no renderer is held between previews.
        PdfPageLayers.open(file).use { renderer ->
            renderer.openPage(index).use { page -> with(PdfPageLayers) { page.render(1_450, Color.WHITE) } }
        }
    }

    suspend fun artwork(index: Int, localizedPage: (Int) -> String): Artwork = withContext(
        Dispatchers.IO,
    ) {
        // index is zero-based: for a 3-page PDF only 0, 1 and 2 pass.
        require(index in 0 until pages)
        val (size, pageLayers) = PDDocument.load(file, PdfPageLayers.diskMemory()).use { document ->
            require(document.currentAccessPermission.canExtractContent())
            val page = document.getPage(index)
            PdfPageLayers.paper(page) to Splitter().let { splitter ->
                // Extract just the requested page into its own document.
                splitter.setStartPage(index + 1)
                splitter.setEndPage(index + 1)
                splitter.setMemoryUsageSetting(PdfPageLayers.diskMemory())
                splitter.split(document).single().use { pageDocument ->
                    val source = PdfPageLayers.encode(pageDocument)
                    // Checks for cancellation after the costly encode and before the layers are
                    // split.
                    currentCoroutineContext().ensureActive()
                    PdfPageLayers.splitLayers(pageDocument, source)
                        ?: listOf(PdfLayer(source, PdfLayerRole.Page))
                }
            }
        }
        val canvas = PdfPageLayers.canvasSize(size)
        val drawing = DrawingLayer()
        // PDF layers are numbered from 2 in list order, so three layers get 2, 3 and 4.
        val pdfLayers = pageLayers.mapIndexed { offset, layer ->
            DrawingLayer(
                number = offset + 2,
                locked = true,
                pdf = layer,
            )
        }
        val now = System.currentTimeMillis()
        // Only multi-page PDFs get a page suffix, e.g. index 1 appends the localized label for
        // page 2. The name is then cut to 128 characters.
        val baseTitle = if (pages == 1) {
            title
        } else {
            "$title \u00b7 ${localizedPage(index + 1)}"
        }
        Artwork(
            info = ArtworkInfo(
                id = UUID.randomUUID().toString(),
                number = 1,
                createdAt = now,
                modifiedAt = now,
                name = baseTitle.take(128),
                width = canvas.width,
                height = canvas.height,
            ),
            drawing = DrawingDocumentSnapshot(
                layers = (pdfLayers + drawing).toPersistentList(),
                activeLayerId = drawing.id,
                width = canvas.width,
                height = canvas.height,
                paper = size,
            ),
        )
    }

    override fun close() {
        file.delete()
    }

    companion object {
        suspend fun read(
            context: Context,
            uri: Uri,
            title: String,
        ): PdfImportSource = withContext(Dispatchers.IO) {
            PdfPageLayers.initialize(context)
            val temporary = File.createTempFile("pdf-import-", ".pdf", context.cacheDir)
            try {
                requireNotNull(context.contentResolver.openInputStream(uri)).use { input ->
                    temporary.outputStream().buffered().use { output ->
                        var copied = 0L
                        val buffer = ByteArray(65_536)
                        while (true) {
                            // Cancellation is checked before each 64 KiB chunk is read.
                            currentCoroutineContext().ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            copied += read
                            // Refuse imports larger than 256 MiB.
                            require(copied <= 256L * 1024L * 1024L)
                            output.write(buffer, 0, read)
                        }
                    }
                }
                val pages = PdfPageLayers.open(temporary).use { it.pageCount }
                // A file with no pages is rejected.
                require(pages > 0)
                PdfImportSource(title, temporary, pages)
            } catch (error: Throwable) {
                // Any failure, cancellation included, removes the partial copy before rethrowing.
                // On success the instance owns the file.
                temporary.delete()
                throw error
            }
        }
    }
}
