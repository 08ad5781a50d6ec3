package org.melvovik.drawcomic

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.util.LruCache
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import org.melvovik.drawcomic.data.decodeWithin
import org.melvovik.drawcomic.drawing.CanvasViewportSnapshot
import org.melvovik.drawcomic.drawing.DrawingDocumentSnapshot
import org.melvovik.drawcomic.model.CornerReferenceLayoutSnapshot
import org.melvovik.drawcomic.model.ReferenceDisplayMode
import org.melvovik.drawcomic.model.TraceTemplate

/**
 * One artwork of the library, as stored in its .tracedrawing archive. referenceHistory holds
 * earlier references keyed by their content hash.
 */
data class Artwork(
    val info: ArtworkInfo,
    val drawing: DrawingDocumentSnapshot,
    val template: TraceTemplate? = null,
    val reference: ArtworkReference? = null,
    val referenceMode: ReferenceDisplayMode = ReferenceDisplayMode.Background,
    val cornerReferenceLayout: CornerReferenceLayoutSnapshot? = null,
    val viewportSnapshot: CanvasViewportSnapshot? = null,
    val selectsInitialTemplate: Boolean = false,
    val referenceOpacity: Float = 0.22f,
    val referenceHistory: Map<String, ArtworkReference> = emptyMap(),
)

/**
 * Each side must be 2..16384 pixels and the area at most 64 Mi pixels, the largest canvas that
 * ArtworkFloodFill still fills.
 */
fun validCanvasSize(width: Int, height: Int): Boolean =
    width in 2..16_384 && height in 2..16_384 && width.toLong() * height <= 64L * 1024 * 1024

/**
 * Reads the whole stream, and throws once it holds more than [limit] bytes.
 */
fun InputStream.readBounded(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val count = read(buffer)
        if (count < 0) return output.toByteArray()
        if (output.size() + count > limit) throw IOException("Stream exceeds $limit bytes")
        output.write(buffer, 0, count)
    }
}

@JvmName("readBoundedFrom")
fun readBounded(stream: InputStream, limit: Int): ByteArray = stream.readBounded(limit)

/**
 * Decodes an encoded image into a software bitmap whose longer side is at most [maxEdge]. An
 * unreadable image gives null.
 */
fun decodeArtworkImage(bytes: ByteArray, maxEdge: Int = 4096): Bitmap? =
    decodeWithin(ImageDecoder.createSource(ByteBuffer.wrap(bytes)), maxEdge)

@JvmName("decodeArtworkImageBytes")
fun ByteArray.decodeArtworkImage(maxEdge: Int): Bitmap? = decodeArtworkImage(this, maxEdge)

/**
 * Artwork covers keyed by info and trash flag, limited by their bitmap bytes.
 */
class CoverCache : LruCache<Pair<ArtworkInfo, Boolean>, Bitmap>(16 * 1024 * 1024) {
    override fun sizeOf(key: Pair<ArtworkInfo, Boolean>, value: Bitmap): Int = value.allocationByteCount
}
