/*
 * Saves an export file to the photo library via saveArtworkToPhotos.
 */
package org.melvovik.drawcomic

import android.content.Context
import java.io.File

internal fun saveExport(context: Context, target: File) {
    saveArtworkToPhotos(context, target)
}
