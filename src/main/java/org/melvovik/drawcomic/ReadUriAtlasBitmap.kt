package org.melvovik.drawcomic

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

fun readUriAtlasBitmap(context: Context, uri: Uri, thumbnail: Boolean): Result<Bitmap> =
    runCatching {
        // Reads at most 64 MiB of the image before decoding it.
        val bytes = context.contentResolver.openInputStream(uri)?.use { stream ->
            readBounded(stream, 64 * 1024 * 1024)
        }
        // A missing stream or failed decode throws here and becomes a failed Result. Thumbnails
        // pass 512, full images 4096.
        requireNotNull(bytes?.decodeArtworkImage(if (thumbnail) 512 else 4096))
    }
