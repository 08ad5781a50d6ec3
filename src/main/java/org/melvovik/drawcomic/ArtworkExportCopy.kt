/*
 * Streams a staged file into a content URI off the main thread, deleting the URI on failure and
 * always removing the staged directory.
 */
package org.melvovik.drawcomic

import android.content.Context
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Copies the staged file into the export URI, then removes the staged directory. */
internal suspend fun copyStagedToUri(
    context: Context,
    uri: Uri,
    staged: File,
) = withContext(Dispatchers.IO) {
    try {
        // Mode "wt" truncates old content; a null stream throws and is cleaned up below.
        requireNotNull(context.contentResolver.openOutputStream(uri, "wt")).use { output ->
            staged.inputStream().use { input -> input.copyTo(output) }
        }
    } catch (error: Exception) {
        runCatching { context.contentResolver.delete(uri, null, null) }
        throw error
    } finally {
        staged.parentFile?.deleteRecursively()
    }
}
