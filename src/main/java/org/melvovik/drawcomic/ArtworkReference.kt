package org.melvovik.drawcomic

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import kotlin.math.max

/**
 * Reference image held as a bitmap, encoded bytes or both; the missing form
 * is derived lazily from the other.
 */
class ArtworkReference(
    private val originalBitmap: Bitmap?,
    private val originalBytes: ByteArray? = null,
) {
    /**
     * Decoded from bytes only when no bitmap was given; a null decode throws.
     */
    val bitmap: Bitmap by lazy { originalBitmap ?: requireNotNull(decodeArtworkImage(bytes)) }
    val bytes: ByteArray by lazy {
        // Without original bytes the bitmap is PNG-encoded; quality 100 is ignored for PNG.
        originalBytes ?: ByteArrayOutputStream().use { stream ->
            check(requireNotNull(originalBitmap).compress(Bitmap.CompressFormat.PNG, 100, stream))
            stream.toByteArray()
        }
    }
    val hash: String by lazy { MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) } }

    fun thumbnail(): Bitmap? = decodeArtworkImage(bytes, 240)

    /**
     * Returns the loaded bitmap, unless the original bytes exist and [maxEdge]
     * exceeds its largest side; then the original is decoded up to [maxEdge].
     */
    fun exportBitmap(maxEdge: Int) = if (originalBytes == null || maxEdge <= max(bitmap.width, bitmap.height)) {
        bitmap
    } else {
        // Falls back to the loaded bitmap if re-decoding fails.
        decodeArtworkImage(originalBytes, maxEdge) ?: bitmap
    }

    companion object {
        /**
         * Decodes eagerly, so unreadable bytes fail here.
         */
        fun read(bytes: ByteArray) = ArtworkReference(requireNotNull(decodeArtworkImage(bytes)), bytes)
    }
}
