/*
 * Builds a fresh export path under the cache's shared directory, first deleting export folders
 * untouched for over a day.
 */
package org.melvovik.drawcomic

import android.content.Context
import java.io.File
import java.util.UUID
import org.melvovik.drawcomic.drawing.ArtworkOutput

/** Stages the export file in the cache, clearing staged exports older than a day. */
internal fun stageTarget(
    context: Context,
    fileName: String,
    settings: ArtworkOutput,
) = File(context.cacheDir, "shared").apply { mkdirs() }.let { root ->
        val expired = System.currentTimeMillis() - 24L * 60L * 60L * 1_000L
        // Age is judged by last-modified time against now minus 86,400,000 ms.
        root
            .listFiles()
            .orEmpty()
            .filter { it.name.startsWith("export-") && it.lastModified() < expired }
            .forEach { it.deleteRecursively() }
        // A random UUID name keeps concurrent exports apart.
        File(root, "export-${UUID.randomUUID()}").apply { mkdirs() }
    }.let { File(it, "$fileName.${settings.extension}") }
