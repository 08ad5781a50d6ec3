/*
 * Pairs an export preview request with its rendered bitmap.
 */
package org.melvovik.drawcomic

import android.graphics.Bitmap

internal data class RenderedExportPreview(
    val request: ExportPreviewRequest,
    val bitmap: Bitmap,
)
