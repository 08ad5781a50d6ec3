/*
 * Downloads a PDF into the app cache once per URL and returns the cached file, with any exception
 * becoming a failed Result.
 */
package org.melvovik.drawcomic

import android.content.Context
import java.io.File
import java.net.URL
import java.security.MessageDigest
import org.melvovik.drawcomic.data.RemoteResourceCache

fun loadRemotePdf(url: String, context: Context): Result<File> = runCatching {
    // Cached file is named after the SHA-256 hex digest of the URL
    val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
        .joinToString(separator = "") { value -> (value.toInt() and 0xff).toString(16).padStart(2, '0') }
    val file = File(File(context.cacheDir, "pdf"), "$digest.pdf")
    // An existing cached file skips the network entirely.
    if (!file.isFile) {
        val connection = URL(url).openConnection()
        connection.connectTimeout = 12000
        connection.readTimeout = 20000
        // Passes a 64 MiB limit (64 shl 20 = 67,108,864 bytes) to readBounded.
        val bytes = connection.getInputStream().use { input -> input.readBounded(64 shl 20) }
        // Only the first 1024 bytes are searched for the marker; a miss throws, so nothing is
        // written.
        require(bytes.take(1024).toByteArray().decodeToString().contains("%PDF-"))
        RemoteResourceCache.writeAtomically(file, bytes)
    }
    check(file.isFile)
    file
}
