/*
 * Bundles an artwork output with an optional reference bitmap and website.
 */
package org.melvovik.drawcomic

import android.graphics.Bitmap
import org.melvovik.drawcomic.drawing.ArtworkOutput

internal data class ExportPreviewRequest(
    val output: ArtworkOutput,
    val reference: Bitmap?,
    val website: String?
)
