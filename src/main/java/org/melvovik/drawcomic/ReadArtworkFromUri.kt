/*
 * Reads a content URI's bytes up to a cap and parses them as an artwork reference; a null stream
 * throws IllegalArgumentException.
 */
package org.melvovik.drawcomic

import android.content.Context
import android.net.Uri

internal fun readArtworkFromUri(context: Context, uri: Uri): ArtworkReference {
    // Imported files are capped at 64 MiB.
    val bytes =
        requireNotNull(context.contentResolver.openInputStream(uri)).use { it.readBounded(67_108_864) }
    return ArtworkReference.read(bytes)
}
